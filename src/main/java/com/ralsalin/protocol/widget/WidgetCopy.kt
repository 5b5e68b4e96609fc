/*
 * Builds the text and numbers for the widget cards from a snapshot aligned to the given date. 生成内容
 * sets each state's number, unit, colour and tags, then picks localized copy by state, tone and
 * version and fills its placeholders. 页面名 maps every state to a page name. 生成主打内容 picks a hero
 * stage and entry, splits the template into lines and fills in the nickname, streak and countdown.
 */
package com.ralsalin.protocol.widget

import java.time.ZonedDateTime

/**
 * 按状态 × 语气 × 语言取一条文案:
 *  - 当前语气没有就退回温柔文案,再没有就退回中文;
 *  - 文案里的 {steps}/{streak}/{box}/{goal}/{water} 由调用方填进来。
 */
private fun 取文案(状态: 组件状态, 语言: String, 语气: String, 版本: Int): String {
    // Only the tone "毒舌" picks its own table; any other tone uses the gentle table, keyed as
    // "state key|language".
    val 表 = if (语气 == "毒舌") WidgetCopyData.毒舌文案 else WidgetCopyData.温柔文案
    val 组 = 表["${状态.键}|$语言"]
        ?: WidgetCopyData.温柔文案["${状态.键}|$语言"]
        ?: WidgetCopyData.温柔文案["${状态.键}|zh"]
        ?: listOf("")
    // The version is clamped, so with three entries version 5 gives index 2 and a negative version
    // gives 0.
    return 组[版本.coerceIn(0, 组.size - 1)]
}

/** {streak} 填进去是一段完整时长:中文「8 天」,英文「8 days」。单复数走这里。 */
private fun 天文字(数: Int, 英文: Boolean): String =
    if (英文) "$数 ${if (数 == 1) "day" else "days"}" else "$数 天"

/** 周期阶段的英文名。 */
private fun 阶段英文(阶段: String): String = when (阶段) {
    "经期" -> "Period"
    "卵泡期" -> "Follicular"
    "排卵期" -> "Ovulation"
    "黄体期" -> "Luteal"
    else -> ""   // 「未知」永远到不了这里——那状态走的是空模板
}

/** 组装一份完整 组件内容:按状态填数字与单位,再取文案并填入关键数字。 */
fun 生成内容(状态: 组件状态, 快照原始: 组件快照, 日期: ZonedDateTime, 版本: Int): 组件内容 {
    val 快照 = 快照原始.对齐到(日期)
    val 英文 = 快照.语言 == "en"
    val 语言 = if (英文) "en" else "zh"
    val streak = 快照.护肤.连续天数
    // Never negative: with a goal of 8 and 10 drunk this is 0, and {water} then becomes empty.
    val 喝水余 = maxOf(快照.喝水.目标杯数 - 快照.喝水.已喝杯数, 0)
    // A goal of 0 or less shows "--"; a goal of 1800 with 1200 eaten gives "600", and overeating
    // gives "0".
    val 热量余 = if (快照.热量.目标千卡 > 0) maxOf(快照.热量.目标千卡 - 快照.热量.已吃千卡, 0).toString() else "--"
    val 已记餐 = listOf(快照.热量.已记.早, 快照.热量.已记.中, 快照.热量.已记.晚).count { it }
    // This unit never changes for one day, unlike 天文字.
    val 天 = if (英文) "days" else "天"      // 小卡数字旁的单位
    val 杯 = if (英文) " cups" else " 杯"

    var 内容 = 组件内容(英文 = 英文)
    内容 = when (状态) {
        组件状态.S1, 组件状态.S2, 组件状态.S3, 组件状态.S6 ->
            内容.copy(火 = 火色.橙, 数字 = "$streak", 单位 = 天)
        组件状态.S4 -> 内容.copy(火 = 火色.粉, 数字 = "$streak", 单位 = 天)
        组件状态.S5 -> 内容.copy(火 = 火色.灰, 数字 = "0", 单位 = 天)
        组件状态.S7, 组件状态.S8 ->
            内容.copy(数字 = "${快照.喝水.已喝杯数}", 单位 = "/ ${快照.喝水.目标杯数}$杯", 加号 = 状态 == 组件状态.S7)
        组件状态.S9 -> 内容.copy(数字 = 热量余, 单位 = if (英文) "kcal left" else "千卡")
        组件状态.S10 -> 内容.copy(数字 = "$已记餐", 单位 = if (英文) "/ 3 meals" else "/ 3 餐")
        // Shows only the excess, for example 2100 eaten against 1800 gives "+300", and never goes
        // below "+0".
        组件状态.S11 -> 内容.copy(数字 = "+${maxOf(快照.热量.已吃千卡 - 快照.热量.目标千卡, 0)}", 单位 = if (英文) "kcal" else "千卡")
        组件状态.S12 -> {
            // 距下次经期天数;阶段未知时显示「--」,也不写阶段说明。
            val 阶段名 = 快照.周期.阶段
            val 还有天 = if (阶段名 != "未知") "${快照.周期.距下次经期天数}" else "--"
            val 阶段说明 = if (阶段名 == "未知") "" else {
                if (英文) "${阶段英文(阶段名)} · Day ${快照.周期.第几天}" else "$阶段名 · 第 ${快照.周期.第几天} 天"
            }
            内容.copy(数字 = 还有天, 单位 = 天, 副文 = 阶段说明)
        }
        组件状态.S13 -> 内容.copy(数字 = if (英文) "Day ${快照.周期.第几天}" else "第 ${快照.周期.第几天} 天")
        组件状态.N1 -> 内容.copy(数字 = "${快照.小窝?.水分 ?: 0}", 单位 = if (英文) "% water" else "% 水分")
        组件状态.S15 -> 内容.copy(数字 = "${快照.小窝?.饱腹 ?: 0}", 单位 = if (英文) "% full" else "% 饱腹")
        组件状态.N2 -> {
            val 小时 = 距断签小时(日期)
            // In English the unit is singular only when exactly 1 hour is left.
            内容.copy(数字 = if (英文) "$小时" else "还剩 $小时", 单位 = if (英文) (if (小时 == 1) "hr left" else "hrs left") else "小时")
        }
        组件状态.N3, 组件状态.N4, 组件状态.N5 -> {
            val 天数 = 快照.小窝?.连续天数 ?: 0
            // With no nest data or a streak of 0 or less, the header is hidden and no number is
            // set.
            if (天数 <= 0) 内容.copy(有头 = false)
            else 内容.copy(
                前缀 = if (英文) "" else "连续",
                数字 = "$天数",
                单位 = if (英文) if (状态 == 组件状态.N4) "day streak!" else "day streak"
                else if (状态 == 组件状态.N4) "天！" else "天",
            )
        }
        组件状态.S19 -> 内容.copy(数字 = "Lenia", 数字字号 = 22f)
        组件状态.S20 -> 内容.copy(有头 = false)
        组件状态.S21 -> {
            // When no step count is given, each finished morning or evening routine counts as 1,
            // and the total defaults to 2.
            val 已完成 = 快照.护肤.今日已做步数 ?: ((if (快照.护肤.早上完成) 1 else 0) + (if (快照.护肤.晚上完成) 1 else 0))
            val 总 = 快照.护肤.今日总步数 ?: 2
            val 周期名 = 快照.周期.阶段
            // An unknown phase shows "--", a period shows its day number, and any other phase
            // shows the days until the next period.
            val 周期文 = if (周期名 == "未知") "--" else if (周期名 == "经期") {
                if (英文) "Day ${快照.周期.第几天}" else "第 ${快照.周期.第几天} 天"
            } else {
                val 还有 = 快照.周期.距下次经期天数
                if (英文) 天文字(还有, true) else "还有 $还有 天"
            }
            val 数字槽 = listOf(
                (if (英文) "Skincare" else "护肤") to "$已完成/$总",
                (if (英文) "Kcal left" else "热量") to (if (英文) 热量余 else "剩 $热量余"),
                (if (英文) "Water" else "喝水") to "${快照.喝水.已喝杯数}/${快照.喝水.目标杯数}",
                (if (英文) "Cycle" else "周期") to 周期文,
            )
            内容.copy(火 = 火色.橙, 数字 = "$streak", 单位 = 天, 四格 = 数字槽)
        }
    }

    // 把关键数字填进文案。
    val 盲盒文案 = run {
        val 差 = 快照.护肤.盲盒还差几天
        when {
            // Any value below 1, including 0 and negatives, means the box can be opened.
            差 < 1 -> if (英文) "Your blind box is ready." else "盲盒已经能拆了"
            差 == 1 -> if (英文) "Blind box opens tomorrow." else "盲盒明天就能拆"
            else -> if (英文) "Blind box in $差 days." else "盲盒还差 $差 天"
        }
    }
    // Placeholders are replaced in this order, and a placeholder missing from the template leaves
    // the copy unchanged.
    val 替换 = listOf(
        "{steps}" to maxOf(快照.护肤.晚上剩几步, 0).toString(),
        "{streak}" to 天文字(streak, 英文),
        "{box}" to 盲盒文案,
        "{goal}" to "${快照.喝水.目标杯数}",
        "{water}" to if (喝水余 > 0) {
            if (英文) " + $喝水余 ${if (喝水余 == 1) "cup" else "cups"}" else "和 $喝水余 杯水"
        } else "",
    )
    var 文案 = 取文案(状态, 语言, 快照.语气, 版本)
    替换.forEach { (k, v) -> 文案 = 文案.replace(k, v) }
    return 内容.copy(句 = 文案)
}

/** 状态对应的页面名。 */
fun 页面名(状态: 组件状态): String = when (状态) {
    组件状态.S1, 组件状态.S2, 组件状态.S3, 组件状态.S6,
    组件状态.S4, 组件状态.S5, 组件状态.S21 -> "skincare"
    组件状态.S7, 组件状态.S8 -> "water"
    组件状态.S9, 组件状态.S10, 组件状态.S11 -> "calories"
    组件状态.S12, 组件状态.S13 -> "cycle"
    组件状态.N1, 组件状态.S15, 组件状态.N2, 组件状态.N3, 组件状态.N4, 组件状态.N5 -> "nest"
    组件状态.S19 -> "login"
    组件状态.S20 -> "create-plan"
}

/** 主打昵称截断:按码点计,中文最多 6 个、英文最多 8 个,超出加省略号;空昵称用「你」/「you」。 */
private fun 显示昵称(昵称: String?, 英文: Boolean): String {
    var s = 昵称?.trim().orEmpty()
    if (s.isEmpty()) return if (英文) "you" else "你"
    val 上限 = if (英文) 8 else 6
    if (s.codePointCount(0, s.length) > 上限) {
        // The cut is made by code points, so a surrogate pair is never split; a 10-code-point
        // English name keeps 8 and gains "…".
        s = s.substring(0, s.offsetByCodePoints(0, 上限)) + "…"
    }
    return s
}

/**
 * 全局主打小卡:按主打阶段与选中的文案键取模板,按「/」分行,
 * 填入昵称、连续天数与倒计时。
 */
fun 生成主打内容(快照原始: 组件快照, 日期: ZonedDateTime): 主打内容 {
    val 快照 = 快照原始.对齐到(日期)
    val 英文 = 快照.语言 == "en"
    // Stage and entry are chosen from the raw snapshot, while the numbers shown come from the
    // aligned one.
    val 阶段 = 选主打阶段(快照原始, 日期)
    val 笔 = 选主打(阶段, 快照原始, 日期)
    // A broken streak always shows 0, whatever the stored count.
    val streak = if (阶段 == 主打阶段.断签) 0 else 快照.护肤.连续天数
    val 列 = WidgetHeroData.文案[笔.文案键]
    // Column 1 is English and column 0 is Chinese; a missing key gives an empty template and a
    // single empty line.
    val 模板 = 列?.getOrNull(if (英文) 1 else 0) ?: ""
    val 昵称 = 显示昵称(快照.昵称, 英文)
    val 行 = 模板.split("/").map {
        // 英文行首的昵称首字母大写
        val 名 = if (英文 && it.startsWith("{name}") && 昵称.isNotEmpty()) {
            昵称.replaceFirstChar { c -> c.uppercase() }
        } else {
            昵称
        }
        it.replace("{name}", 名)
            .replace("{streak}", 天文字(streak, 英文))
            .replace("{countdown}", 倒计时文字(日期, 英文))
    }
    return 主打内容(
        火苗图 = 选火苗图(阶段, 快照),
        数字 = if (阶段.有头) "$streak" else "",
        单位 = if (阶段.有头) (if (英文) (if (streak == 1) "day" else "days") else "天") else "",
        行 = 行,
        英文 = 英文,
        图名 = 笔.图名,
        有头 = 阶段.有头,
    )
}
