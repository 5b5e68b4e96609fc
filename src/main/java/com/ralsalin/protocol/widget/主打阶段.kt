/*
 * Fixed stages, each with a string key, an optional image name and a page name.
 */
package com.ralsalin.protocol.widget

enum class 主打阶段(val 键: String, val 火苗图: String?, val 页面: String) {
    /**
     * Keys "1" to "6" give link names "s1" to "s6", so 保护连胜 yields "s3".
     */
    温和提醒("1", "flame_normal", "skincare"),
    逐渐催促("2", "flame_normal", "skincare"),
    保护连胜("3", "flame_danger", "skincare"),
    最后警告("4", "flame_danger", "skincare"),
    断签("5", "flame_broken", "skincare"),
    今天做完("6", "flame_done", "skincare"),
    /**
     * Only these two stages have a null image, so 有头 is false for exactly them.
     */
    未登录("login", null, "login"),
    无计划("plan", null, "create-plan");

    /** The not-logged-in and no-plan stages are shown without a header. */
    val 有头: Boolean get() = this != 未登录 && this != 无计划

    /** Status link name: "s" plus the key, with fixed names for the two headerless stages. */
    val 状态链接名: String get() = when (this) {
        未登录 -> "s19"
        无计划 -> "s20"
        else -> "s$键"
    }
}
