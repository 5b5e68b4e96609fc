package com.ralsalin.protocol.widget

/**
 * Widget 的渲染内容。
 *
 * @param 火 颜色（可为 null）。
 * @param 前缀 数字前的状态前缀。
 */
data class 组件内容(
    val 火: 火色? = null,
    val 前缀: String = "",
    val 数字: String = "",
    val 单位: String = "",
    val 副文: String = "",
    val 加号: Boolean = false,
    val 数字字号: Float? = null,
    /**
     * 是否渲染 Widget 内部的 Header。
     */
    val 有头: Boolean = true,
    /** 状态短语。 */
    val 句: String = "",
    /**
     * 是否为英文文本。
     */
    val 英文: Boolean = false,
    /** Widget 专属元数据网格（键值对）。 */
    val 四格: List<Pair<String, String>> = emptyList()
)
