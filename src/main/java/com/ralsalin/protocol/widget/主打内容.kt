/*
 * Immutable value holding an optional image name, number and unit strings, lines, and two flags.
 */
package com.ralsalin.protocol.widget

data class 主打内容(
    val 火苗图: String?,
    val 数字: String,
    val 单位: String,
    val 行: List<String>,
    val 英文: Boolean,
    val 图名: String,
    val 有头: Boolean,
)
