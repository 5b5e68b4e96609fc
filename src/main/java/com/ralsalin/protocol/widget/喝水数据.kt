/*
 * Immutable value holding two integer counts and an optional time string.
 */
package com.ralsalin.protocol.widget

data class 喝水数据(
    val 已喝杯数: Int,
    val 目标杯数: Int,
    val 上次喝水时间: String?,
)
