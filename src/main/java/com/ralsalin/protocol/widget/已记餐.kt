/*
 * Immutable value with three independent boolean flags, 早, 中 and 晚.
 */
package com.ralsalin.protocol.widget

data class 已记餐(
    val 早: Boolean,
    val 中: Boolean,
    val 晚: Boolean,
)
