/*
 * Holds shared timing constants for the widgets on two different scales. The meal, water and sleep
 * constants are plain minutes past midnight. The evening reminder and lunch-check values are
 * converted by 业务日内分钟 into minutes past the 3 o'clock business-day boundary. Hour counts and cycle
 * lengths sit alongside them, so values from the two minute scales must be converted before
 * comparing.
 */
package com.ralsalin.protocol.widget

/**
 * 全系统时刻与周期常量。
 */
object 组件时间点 {

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    //  一天时序
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    /** 业务日分界：凌晨 3 点前算作前一天。 */
    const val 业务日分界小时: Int = 3

    /** 早饭开始（分钟数，420 mins = 7:00） */
    const val 早饭开始 = 420

    /** 午饭开始（分钟数，690 mins = 11:30） */
    const val 午饭开始: Int = 690

    /** 晚饭开始（分钟数，1050 mins = 17:30） */
    const val 晚饭开始: Int = 1050

    /** 喝水白天开始（分钟数，540 mins = 9:00） */
    const val 渴白天开始: Int = 9 * 60

    /** 喝水白天结束（分钟数，1320 mins = 22:00） */
    const val 渴白天结束: Int = 22 * 60

    /** 睡觉开始（分钟数，1380 mins = 23:00） */
    const val 睡觉开始: Int = 23 * 60

    /** 睡觉结束（分钟数，420 mins = 7:00） */
    const val 睡觉结束: Int = 7 * 60

    /** 晚上 21:30 开始提醒（业务日内分钟） */
    val 晚上开始催: Int = 业务日内分钟(21, 30)

    /** 晚上 22:30 加急提醒（业务日内分钟） */
    val 晚上加急: Int = 业务日内分钟(22, 30)

    /** 晚上 23:40 最后提醒（业务日内分钟） */
    val 最后警告: Int = 业务日内分钟(23, 40)

    /** 午饭检查：13:30（业务日内分钟） */
    val 午饭检查: Int = 业务日内分钟(13, 30)

    /** 小窝断签预警（小时数） */
    const val 小窝断签预警小时 = 5

    /** 多久没喝水开始催促（小时数） */
    const val 喝水催促小时 = 3

    /** 倒计时刷新间隔（分钟数） */
    const val 倒计时刷新分钟 = 10

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    //  周期
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    /** 每日轮换 Widget 版本数。 */
    const val 轮换版本数 = 3

    /** 里程碑有效时长（小时数） */
    const val 里程碑有效小时: Int = 24

    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━
    //  计算函数
    // ━━━━━━━━━━━━━━━━━━━━━━━━━━━━

    /**
     * 标准时钟点 → 业务日内分钟（以业务日分界为 0）。
     *
     * @param 时 标准时钟小时（0-23）
     * @param 分 标准时钟分钟（0-59）
     */
    fun 业务日内分钟(时: Int, 分: Int): Int {
        // Adding 21 hours (24 minus the boundary) and wrapping at 1440 shifts the clock back three
        // hours: 21:30 gives 1290+1260=2550, mod 1440 = 1110; 3:00 gives 0; 2:00 gives 1380, near
        // the end of the previous business day.
        return (时 * 60 + 分 + (24 - 业务日分界小时) * 60) % (24 * 60)
    }
}
