/*
 * Chooses what each home-screen widget shows at a given moment, from a data snapshot and the time.
 * Every chooser first aligns the snapshot to the date with 对齐到, then picks a state, a hero stage
 * or a text key by checking conditions in a fixed order. Variants rotate through (业务日天数 + hour),
 * so the choice changes each hour and each day. 下次刷新时刻 keeps the timeline in step by collecting
 * every clock time where any of these checks can flip.
 */
package com.ralsalin.protocol.widget

import java.time.ZonedDateTime

/** 种类对应的链接名。 */
fun 种类链接名(种类: 组件种类): String = when (种类) {
    组件种类.护肤 -> "skincare"
    组件种类.总览 -> "overview"
    组件种类.喝水 -> "water"
    组件种类.热量 -> "calories"
    组件种类.周期 -> "cycle"
    组件种类.小窝 -> "nest"
}

/**
 * 轮换版本序号（0/1/2）= (业务日数 + hour) % 3。
 */
fun 轮换序号(日期: ZonedDateTime): Int {
    val 总 = 业务日天数(日期) + 日期.hour
    // With 业务日天数 10 at 14:xx, 10 + 14 = 24 and 24 % 3 = 0, so variant 0 is used.
    return (总 % 组件时间点.轮换版本数).toInt()
}

/**
 * 按 轮换序号 选版本；喝水 S7 在上次喝水 3 小时内不用版本 0。
 */
fun 选版本(状态: 组件状态, 快照: 组件快照, 日期: ZonedDateTime): Int {
    val 轮换 = 轮换序号(日期)
    // 喝水特殊保底：手动喝了水后的 3 小时内不给压力变体
    if (状态 == 组件状态.S7 && 轮换 == 0) {
        val 上次喝水 = 组件快照.解析时间(快照.喝水.上次喝水时间)
        // A drink logged less than 10800 seconds ago replaces variant 0 with 1; other variants
        // pass through unchanged.
        if (上次喝水 != null && 日期.toInstant().epochSecond - 上次喝水.epochSecond < 组件时间点.喝水催促小时 * 3600) return 1
    }
    return 轮换
}

/**
 * =========== 选状态 ===========
 * 快照先对齐到 日期，再按种类选状态。
 */
fun 选状态(种类: 组件种类, 快照原始: 组件快照, 日期: ZonedDateTime, 中号: Boolean): 组件状态 {
    val 快照 = 快照原始.对齐到(日期)
    return when (种类) {
        组件种类.护肤 -> 选护肤状态(快照, 日期)
        组件种类.总览 -> when {
            !快照.已登录 -> 组件状态.S19
            !快照.有护肤计划 -> 组件状态.S20
            else -> 组件状态.S21
        }
        // A goal of 0 cups never reaches S8, even when cups have been logged.
        组件种类.喝水 -> if (快照.喝水.已喝杯数 >= 快照.喝水.目标杯数 && 快照.喝水.目标杯数 > 0) 组件状态.S8 else 组件状态.S7
        组件种类.热量 -> when {
            // This branch comes first, so a missing lunch log after 午饭检查 shows S10 even when
            // calories are over target.
            业务日内分钟数(日期) >= 组件时间点.午饭检查 && !快照.热量.已记.中 -> 组件状态.S10
            快照.热量.目标千卡 > 0 && 快照.热量.已吃千卡 > 快照.热量.目标千卡 -> 组件状态.S11
            else -> 组件状态.S9
        }
        组件种类.周期 -> if (快照.周期.阶段 == "经期") 组件状态.S13 else 组件状态.S12
        组件种类.小窝 -> 选小窝状态(快照, 日期, 中号)
    }
}

/**
 * 小窝状态：登录 + 有窝才细分（中号：N4 刚达成里程碑 / N3；小号：N2 断签 / N1 渴 / S15 饿 / N5）。
 * 断签只看小号。
 */
private fun 选小窝状态(快照: 组件快照, 日期: ZonedDateTime, 中号: Boolean): 组件状态 {
    // With no nest, or when logged out, only the size decides between N3 and N5.
    val 窝 = 快照.小窝 ?: return if (中号) 组件状态.N3 else 组件状态.N5
    if (!快照.已登录) return if (中号) 组件状态.N3 else 组件状态.N5

    if (中号) {
        if (窝.刚达成里程碑 != null) return 组件状态.N4
        return 组件状态.N3
    }
    val 未打卡 = !窝.今天已打卡
    // Ordering gives the streak warning priority over thirst, and thirst over hunger.
    if (未打卡 && 距断签小时(日期) <= 组件时间点.小窝断签预警小时) return 组件状态.N2
    val 渴 = 推算渴(快照, 窝, 日期)
    if (渴) return 组件状态.N1
    val 饿 = 推算饿(窝, 日期)
    if (饿) return 组件状态.S15
    return 组件状态.N5
}

/** 23:00-次日7:00 算睡觉 */
fun 是睡觉时间(日期: ZonedDateTime): Boolean {
    val 时分 = 时钟分钟数(日期)
    // The window crosses midnight, so the two bounds are joined with OR.
    return 时分 >= 组件时间点.睡觉开始 || 时分 < 组件时间点.睡觉结束
}

/** 三餐推算；夜间宠物睡着不饿 */
fun 推算饿(窝: 小窝数据, 日期: ZonedDateTime): Boolean {
    if (是睡觉时间(日期)) return false
    if (窝.饱腹 >= 100) return false

    val 时分 = 时钟分钟数(日期)
    // Windows are tested latest first, so only the most recent meal counts; at 18:00 only dinner
    // is checked.
    val 已吃 = when {
        时分 >= 组件时间点.晚饭开始 -> 窝.今日已喂.晚  // 17:30 起判晚餐
        时分 >= 组件时间点.午饭开始 -> 窝.今日已喂.中  // 11:30 起判午餐
        时分 >= 组件时间点.早饭开始 -> 窝.今日已喂.早  // 7:00 起判早餐
        else -> return false
    }
    return !已吃
}

/**
 * 小窝推算渴：09:00-22:00 之间满 3h 没喝水 → 渴。
 */
fun 推算渴(快照: 组件快照, 窝: 小窝数据, 日期: ZonedDateTime): Boolean {
    if (是睡觉时间(日期)) return false
    if (窝.水分 >= 100) return false

    val 时分 = 时钟分钟数(日期)
    if (时分 < 组件时间点.渴白天开始 || 时分 >= 组件时间点.渴白天结束) return false

    val nowSec = 日期.toInstant().epochSecond
    // At 12:30:20 this subtracts 210 minutes and 20 seconds, landing on 09:00:00 today.
    val 今日起点 = nowSec - (时分 - 组件时间点.渴白天开始) * 60L - 日期.second // 粗略：当日 09:00
    val 上次喝水 = 组件快照.解析时间(快照.喝水.上次喝水时间)
    // A drink counts only if it falls after today's 09:00 and not after now. Otherwise timing
    // starts at 09:00, so at 12:01 with no drink, 3h01m have passed and the pet is thirsty.
    val baseline = if (上次喝水 != null && 上次喝水.epochSecond > 今日起点 && 上次喝水.epochSecond <= nowSec) {
        上次喝水.epochSecond
    } else 今日起点

    return (nowSec - baseline) >= 组件时间点.喝水催促小时 * 3600L
}

/** 小号断签：距业务日结束还有多少小时向上取。 */
fun 距断签小时(日期: ZonedDateTime): Int {
    val 左 = 1440 - 业务日内分钟数(日期)
    // With 61 minutes left, ceil(61 / 60.0) = 2; the result is never below 1.
    return Math.max(Math.ceil(左 / 60.0).toInt(), 1)
}

/** 护肤选状态。 */
private fun 选护肤状态(快照: 组件快照, 日期: ZonedDateTime): 组件状态 {
    if (!快照.已登录) return 组件状态.S19
    if (!快照.有护肤计划) return 组件状态.S20
    val 早 = 快照.护肤.早上完成
    val 晚 = 快照.护肤.晚上完成
    // S5 断签：昨天漏过且今天还没动
    if (快照.护肤.昨天断签 && !早 && !晚) return 组件状态.S5

    val 时分 = 业务日内分钟数(日期)
    return when {
        // A finished evening beats every time threshold. A morning-only finish shows S1 only
        // before 晚上开始催.
        晚 -> 组件状态.S6
        时分 >= 组件时间点.最后警告 -> 组件状态.S4
        时分 >= 组件时间点.晚上加急 -> 组件状态.S3
        时分 >= 组件时间点.晚上开始催 -> 组件状态.S2
        早 -> 组件状态.S1
        else -> 组件状态.S2
    }
}

/**
 * 下次刷新时间。
 * 取「所有标记点里 > 现在 且 最近的那个」；都不比下一个整点早就用下一个整点。
 */
fun 下次刷新时刻(现在: ZonedDateTime, 快照: 组件快照?): ZonedDateTime {
    // 试 keeps a candidate only if it is after now and earlier than the current result, so the
    // earliest one wins.
    var 结果: ZonedDateTime = 现在.plusHours(1).withMinute(0).withSecond(0).withNano(0) // 保底
    fun 试(候选: ZonedDateTime) { if (候选.isAfter(现在) && 候选.isBefore(结果)) 结果 = 候选 }
    fun 试时钟(时分: Int) {
        var c = 现在.withHour(时分 / 60).withMinute(时分 % 60).withSecond(0).withNano(0)
        // Clock times already passed today move to tomorrow.
        if (!c.isAfter(现在)) c = c.plusDays(1)
        试(c)
    }
    val 日点 = listOf(
        0, 组件时间点.午饭检查, 组件时间点.晚上开始催,
        组件时间点.晚上加急, 组件时间点.最后警告
    )
    // 业务日节点 + 晚上加急后每 10 分钟，业务日分钟数偏移 180 分钟换算成时钟分钟数
    for (分 in 日点) 试时钟((分 + 180) % 1440)
    var x = 组件时间点.晚上加急
    // Ten-minute steps keep the countdown and urgency text fresh through the end of the business
    // day.
    while (x < 1440) { 试时钟((x + 180) % 1440); x += 组件时间点.倒计时刷新分钟 }
    // 小窝喂食/喝水/睡觉时段的边界点
    for (分 in listOf(
        组件时间点.早饭开始, 组件时间点.午饭开始, 组件时间点.晚饭开始, 组件时间点.渴白天开始,
        组件时间点.渴白天结束, 组件时间点.睡觉开始, 组件时间点.睡觉结束, 720,
    )) 试时钟(分)
    if (快照 != null) {
        // Refreshes at snapshot write time + 24h and at last drink + 3h, matching the 3-hour
        // checks in 选版本 and 推算渴.
        组件快照.解析时间(快照.写入时间)?.let { 试(it.plusSeconds(组件时间点.里程碑有效小时 * 3600L).atZone(现在.zone)) }
        组件快照.解析时间(快照.喝水.上次喝水时间)?.let { 试(it.plusSeconds(组件时间点.喝水催促小时 * 3600L).atZone(现在.zone)) }
    }
    return 结果
}

// =========== 大号3框选题 ===========

/**
 * 阶段选择（决定 hero 图 + 文案）。
 */
fun 选主打阶段(快照原始: 组件快照, 日期: ZonedDateTime): 主打阶段 {
    val 快照 = 快照原始.对齐到(日期)
    if (!快照.已登录) return 主打阶段.未登录
    if (!快照.有护肤计划) return 主打阶段.无计划
    if (快照.护肤.昨天断签 && !快照.护肤.早上完成 && !快照.护肤.晚上完成) return 主打阶段.断签
    // The stage order matches 选护肤状态, so the hero and the small widget agree.
    if (快照.护肤.晚上完成) return 主打阶段.今天做完
    val 时分 = 业务日内分钟数(日期)
    return when {
        时分 >= 组件时间点.最后警告 -> 主打阶段.最后警告
        时分 >= 组件时间点.晚上加急 -> 主打阶段.保护连胜
        时分 >= 组件时间点.晚上开始催 -> 主打阶段.逐渐催促
        else -> 主打阶段.温和提醒
    }
}

/** 火苗图：今天做完但今日未打卡 → 普通火苗；其余沿用阶段的火苗图。 */
fun 选火苗图(阶段: 主打阶段, 快照: 组件快照): String? =
    if (阶段 == 主打阶段.今天做完 && 快照.护肤.今日已打卡 == false) "flame_normal" else 阶段.火苗图

/**
 * hero 主打（图 + 文案）：`序号表[{键}_{d|w}]` 轮换取序号，文案 key 为 `hk_{键}_{d|w}_{序号}`。
 * 语气 毒舌 → d，其余 → w；连续天数 <= 0 时剔掉含 `{streak}` 的文案。
 */
fun 选主打(阶段: 主打阶段, 快照原始: 组件快照, 日期: ZonedDateTime): 主打选择 {
    val 快照 = 快照原始.对齐到(日期)
    val 情绪 = if (快照.语气 == "毒舌") "d" else "w"
    // A missing table entry falls back to the single index 1.
    var 阶段序号 = WidgetHeroData.序号表["${阶段.键}_$情绪"] ?: listOf(1)
    val 真实连签 = if (阶段 == 主打阶段.断签) 0 else 快照.护肤.连续天数
    if (真实连签 <= 0) {
        val 无占位 = 阶段序号.filter { v ->
            !(WidgetHeroData.文案["hk_${阶段.键}_${情绪}_$v"] ?: emptyList<String>()).any { it.contains("{streak}") }
        }
        // The list is filtered only if some text without a streak placeholder survives.
        if (无占位.isNotEmpty()) 阶段序号 = 无占位
    }
    // With 4 entries at day 10, hour 14: 24 % 4 = 0, so the first entry is used.
    val 序号 = 阶段序号[((业务日天数(日期) + 日期.hour) % 阶段序号.size).toInt()]
    val key = "hk_${阶段.键}_${情绪}_$序号"
    val 图Key = if (阶段 == 主打阶段.最后警告) "hk_4_$序号" else key // 最后警告的图用 hk_4_ 系列
    return 主打选择(图Key, key)
}

/** 倒计时"还有Nh Xm"。 */
fun 倒计时文字(日期: ZonedDateTime, 英文: Boolean): String {
    // At least 1 minute is shown. With 125 left this gives "2h 5m".
    val 还剩 = Math.max(1440 - 业务日内分钟数(日期), 1)
    val h = 还剩 / 60
    val m = 还剩 % 60
    return if (英文) {
        when { h == 0 -> "${m}m"; m == 0 -> "${h}h"; else -> "${h}h ${m}m" }
    } else {
        when { h == 0 -> "${m}分"; m == 0 -> "${h}小时"; else -> "${h}小时${m}分" }
    }
}
