/*
 * Immutable value combining counters, an 已记餐 record, a flag and an optional milestone number.
 */
package com.ralsalin.protocol.widget

data class 小窝数据(
    val 连续天数: Int,
    val 饱腹: Int,
    val 水分: Int,
    val 今日已喂: 已记餐,
    val 今天已打卡: Boolean,
    val 刚达成里程碑: Int?,
)
