/*
 * The widget's remaining value types: the skincare and calorie parts of a snapshot, the 22 card
 * states the choosers and copy cover, and the three flame colours of a card header.
 */
package com.ralsalin.protocol.widget

data class 护肤数据(
    val 连续天数: Int,
    val 昨天断签: Boolean,
    val 早上完成: Boolean,
    val 晚上完成: Boolean,
    val 晚上剩几步: Int,
    val 盲盒还差几天: Int,
    val 今日已做步数: Int?,
    val 今日总步数: Int?,
    val 今日已打卡: Boolean? = null,
)

data class 热量数据(
    val 已吃千卡: Int,
    val 目标千卡: Int,
    val 已记: 已记餐,
)

/** 卡片状态:键是文案表与链接用的小写名,插画名是 w_{键}_v{序号}。 */
enum class 组件状态 {
    S1, S2, S3, S4, S5, S6, S7, S8, S9, S10, S11, S12, S13, S15, S19, S20, S21,
    N1, N2, N3, N4, N5;

    val 键: String get() = name.lowercase()

    fun 插画名(序号: Int): String = "w_${键}_v$序号"
}

enum class 火色 { 橙, 粉, 灰 }
