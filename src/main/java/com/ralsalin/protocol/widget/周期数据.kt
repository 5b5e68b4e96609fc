/*
 * Immutable value with a stage string and two integer day counts, compared field by field.
 */
package com.ralsalin.protocol.widget

data class 周期数据(
    val 阶段: String,
    val 第几天: Int,
    val 距下次经期天数: Int,
)
