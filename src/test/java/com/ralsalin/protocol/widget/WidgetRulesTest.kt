/*
 * Tests the widget rules as plain functions of a 组件快照 and a moment: parsing by version, rolling a
 * snapshot forward to a later business day, choosing a state for each 组件种类, choosing a version and
 * the hero art, filling copy, and finding the next refresh. Two fixtures feed the tests. 快照 builds
 * a logged-in snapshot in code, and json is a version-2 text snapshot that 改 edits one field at a
 * time. Every moment comes from 时刻 in a single month at UTC, so the day and time arguments alone
 * fix each case.
 */
package com.ralsalin.protocol.widget

import java.time.ZoneOffset
import java.time.ZonedDateTime
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the widgets rest on: snapshot parsing and rollover, state and hero choice, copy, refresh times. */
class WidgetRulesTest {

    /**
     * All moments are in UTC. The tests place the business-day boundary at 03:00: 02:59 on the
     * 11th still belongs to the 10th, and 03:00 starts the 11th.
     */
    private fun 时刻(日: Int, 时: Int, 分: Int = 0) = ZonedDateTime.of(2026, 3, 日, 时, 分, 0, 0, ZoneOffset.UTC)

    /** A logged-in snapshot with a plan, written at the given time on that business day. */
    private fun 快照(日期: ZonedDateTime) = 组件快照.空白(日期, "zh").copy(
        已登录 = true, 有护肤计划 = true,
        护肤 = 护肤数据(8, false, false, false, 3, 2, null, null),
        喝水 = 喝水数据(3, 8, null),
        热量 = 热量数据(900, 1800, 已记餐(true, true, false)),
        周期 = 周期数据("黄体期", 20, 8),
        小窝 = 小窝数据(5, 100, 100, 已记餐(true, true, true), true, null),
    )

    /**
     * The text leaves out 小窝.今日已喂, 护肤.今日已打卡 and 喝水.上次喝水时间, and gives an empty 昵称, so parsing must
     * fill each of these itself.
     */
    private val json = """{"版本":2,"写入时间":"2026-03-10T10:00:00Z","业务日":"2026-03-10","语言":"zh","语气":"温柔",
        "已登录":true,"有护肤计划":true,
        "护肤":{"连续天数":8,"昨天断签":false,"早上完成":true,"晚上完成":false,"晚上剩几步":3,"盲盒还差几天":2},
        "喝水":{"已喝杯数":3,"目标杯数":8},"热量":{"已吃千卡":900,"目标千卡":1800,"已记":{"早":true,"中":false,"晚":false}},
        "周期":{"阶段":"经期","第几天":2,"距下次经期天数":26},
        "小窝":{"连续天数":5,"饱腹":40,"水分":60,"今天已打卡":false,"刚达成里程碑":30},"昵称":""}"""

    /**
     * The edit runs on a fresh parse of json each time, so every case differs from the fixture
     * only in what it changes.
     */
    private fun 改(变: JSONObject.() -> Unit) = JSONObject(json).apply(变).toString()

    @Test
    fun 解析按版本读小窝且坏字段不连累() {
        val v2 = 组件快照.解析(json)!!
        assertEquals(30, v2.小窝!!.刚达成里程碑)
        // An absent 今日已喂 is expected to parse as all three meals logged, and an empty 昵称 as null.
        assertEquals(已记餐(true, true, true), v2.小窝!!.今日已喂)
        assertNull(v2.昵称)
        assertNull(v2.护肤.今日已打卡)
        assertNull(v2.喝水.上次喝水时间)
        // Under version 1 the 小窝 section is not read, even though the text carries one.
        assertNull(组件快照.解析(改 { put("版本", 1) })!!.小窝)
        // A 小窝 that lacks 饱腹 drops only 小窝; the rest still parses, for example the skincare streak
        // of 8.
        val 坏小窝 = 组件快照.解析(改 { getJSONObject("小窝").remove("饱腹") })!!
        assertNull(坏小窝.小窝)
        assertEquals(8, 坏小窝.护肤.连续天数)
        assertEquals("团子", 组件快照.解析(改 { put("昵称", "团子") })!!.昵称)
        // These fail the whole snapshot and give null: an unsupported version (5 or 0), a missing
        // 喝水 section, a 已登录 of the wrong type, and broken JSON.
        for (坏 in listOf(改 { put("版本", 5) }, 改 { put("版本", 0) }, 改 { remove("喝水") }, 改 { put("已登录", "yes") }, "{")) {
            assertNull(坏, 组件快照.解析(坏))
        }
    }

    @Test
    fun 对齐到同一天只清过期里程碑新的一天清零() {
        val 原 = 组件快照.解析(json)!!
        assertEquals("02:59 still belongs to the 10th", 3, 原.对齐到(时刻(11, 2, 59)).喝水.已喝杯数)
        // Only the write time moves back a day. The milestone written at 10:00 on the 9th is kept
        // at 10:00 on the 10th and cleared one minute later, while the counts stay.
        val 旧 = 原.copy(写入时间 = "2026-03-09T10:00:00Z")
        assertEquals(30, 旧.对齐到(时刻(10, 10, 0)).小窝!!.刚达成里程碑)
        val 过期 = 旧.对齐到(时刻(10, 10, 1))
        assertNull(过期.小窝!!.刚达成里程碑)
        assertEquals(3, 过期.喝水.已喝杯数)

        // From 03:00 on the 11th the daily counts reset to zero and the morning flag clears.
        val 新日 = 原.对齐到(时刻(11, 3, 0))
        assertEquals("2026-03-11", 新日.业务日)
        assertEquals(0, 新日.喝水.已喝杯数)
        assertEquals(0, 新日.热量.已吃千卡)
        assertFalse(新日.护肤.早上完成)
        // The morning was done on the 10th, so no break is marked and the skincare streak of 8
        // stays. 小窝 was not checked in that day, so its streak drops to 0.
        assertFalse("the morning was done yesterday", 新日.护肤.昨天断签)
        assertEquals(8, 新日.护肤.连续天数)
        assertEquals("not checked in yesterday", 0, 新日.小窝!!.连续天数)

        // Neither the morning nor the evening is done, but 小窝 is checked in. One day later the
        // skincare streak breaks to 0, while 小窝 keeps its 5.
        val 都没做 = 原.copy(护肤 = 原.护肤.copy(早上完成 = false), 小窝 = 原.小窝!!.copy(今天已打卡 = true))
        val 断了 = 都没做.对齐到(时刻(11, 9))
        assertTrue(断了.护肤.昨天断签)
        assertEquals(0, 断了.护肤.连续天数)
        assertEquals(5, 断了.小窝!!.连续天数)
        // Two days later, the test expects no break flag and an untouched skincare streak, while
        // the 小窝 streak resets.
        val 隔天 = 都没做.对齐到(时刻(12, 9))
        assertFalse("the last day was not yesterday", 隔天.护肤.昨天断签)
        assertEquals(8, 隔天.护肤.连续天数)
        assertEquals(0, 隔天.小窝!!.连续天数)
    }

    @Test
    fun 选状态按种类和时刻() {
        // Builds the snapshot and picks the state at the same moment. The last argument is false,
        // the same flag that 窝 below names 中号.
        fun 护肤(时: Int, 分: Int, 改: (组件快照) -> 组件快照 = { it }) =
            选状态(组件种类.护肤, 改(快照(时刻(10, 时, 分))), 时刻(10, 时, 分), false)
        val 早做 = { s: 组件快照 -> s.copy(护肤 = s.护肤.copy(早上完成 = true)) }
        // Being logged out (S19) and having no plan (S20) are decided before any of the time
        // rules.
        assertEquals(组件状态.S19, 护肤(20, 0) { it.copy(已登录 = false) })
        assertEquals(组件状态.S20, 护肤(20, 0) { it.copy(有护肤计划 = false) })
        assertEquals(组件状态.S5, 护肤(23, 50) { it.copy(护肤 = it.护肤.copy(昨天断签 = true)) })
        // With the morning done, 21:29 gives S1 and 21:30 gives S2. Without it, noon also gives
        // S2, 22:30 gives S3 and 23:40 gives S4; a break at 23:50 gives S5, and a finished evening
        // gives S6.
        assertEquals(组件状态.S1, 护肤(21, 29, 早做))
        assertEquals(组件状态.S2, 护肤(21, 30, 早做))
        assertEquals(组件状态.S2, 护肤(12, 0))
        assertEquals(组件状态.S3, 护肤(22, 30))
        assertEquals(组件状态.S4, 护肤(23, 40))
        assertEquals(组件状态.S6, 护肤(23, 50) { it.copy(护肤 = it.护肤.copy(晚上完成 = true)) })

        val 中午 = 时刻(10, 12)
        val s = 快照(中午)
        assertEquals(组件状态.S21, 选状态(组件种类.总览, s, 中午, true))
        // A goal of 0 gives S7 rather than S8 even with 3 cups; 8 of 8 gives S8.
        assertEquals(组件状态.S7, 选状态(组件种类.喝水, s.copy(喝水 = 喝水数据(3, 0, null)), 中午, false))
        assertEquals(组件状态.S8, 选状态(组件种类.喝水, s.copy(喝水 = 喝水数据(8, 8, null)), 中午, false))
        val 超了 = s.copy(热量 = 热量数据(2100, 1800, 已记餐(true, false, false)))
        // Over the goal (2100 of 1800 kcal), 13:29 gives S11 and 13:30 gives S10. The fixture's
        // 900 of 1800 kcal at 14:00 gives S9.
        assertEquals(组件状态.S11, 选状态(组件种类.热量, 超了, 时刻(10, 13, 29), false))
        assertEquals(组件状态.S10, 选状态(组件种类.热量, 超了, 时刻(10, 13, 30), false))
        assertEquals(组件状态.S9, 选状态(组件种类.热量, s, 时刻(10, 14), false))
        // The 经期 phase gives S13, and the fixture's 黄体期 gives S12.
        assertEquals(组件状态.S13, 选状态(组件种类.周期, s.copy(周期 = 周期数据("经期", 2, 26)), 中午, false))
        assertEquals(组件状态.S12, 选状态(组件种类.周期, s, 中午, false))
    }

    @Test
    fun 小窝状态的先后() {
        fun 窝(时: Int, 分: Int, 中号: Boolean = false, 改: (小窝数据) -> 小窝数据) =
            时刻(10, 时, 分).let { 选状态(组件种类.小窝, 快照(it).let { s -> s.copy(小窝 = 改(s.小窝!!)) }, it, 中号) }
        // Among the 小窝 states: at 22:30, with no check-in and no water, the state is N2. At 21:00,
        // with food also at 0, it is N1.
        assertEquals(组件状态.N2, 窝(22, 30) { it.copy(今天已打卡 = false, 水分 = 0) })
        assertEquals(组件状态.N1, 窝(21, 0) { it.copy(今天已打卡 = false, 水分 = 0, 饱腹 = 0) })
        // At 12:30, with 饱腹 at 0 and the middle meal unlogged, the state is S15; the unedited
        // fixture gives N5.
        assertEquals(组件状态.S15, 窝(12, 30) { it.copy(饱腹 = 0, 今日已喂 = 已记餐(true, false, true)) })
        assertEquals(组件状态.N5, 窝(12, 30) { it })
        // At 23:10 even an empty 小窝 gives N5.
        assertEquals("asleep", 组件状态.N5, 窝(23, 10) { it.copy(水分 = 0, 饱腹 = 0, 今日已喂 = 已记餐(false, false, false)) })
        // At medium size a fresh milestone gives N4, and at 22:30 a missing check-in gives N3.
        assertEquals(组件状态.N4, 窝(12, 30, true) { it.copy(刚达成里程碑 = 30) })
        assertEquals(组件状态.N3, 窝(22, 30, true) { it.copy(今天已打卡 = false) })
        val 登出 = 快照(时刻(10, 12)).copy(已登录 = false)
        assertEquals(组件状态.N5, 选状态(组件种类.小窝, 登出, 时刻(10, 12), false))
    }

    @Test
    fun 喝水三小时内不用版本0() {
        // Picks the first half past the hour between 9 and 20 whose 轮换序号 is 0, so the version
        // checks do not depend on a particular hour; first throws if there is none.
        val 时 = (9..20).map { 时刻(10, it, 30) }.first { 轮换序号(it) == 0 }
        val 刚喝 = 快照(时).let { it.copy(喝水 = it.喝水.copy(上次喝水时间 = 时.minusHours(2).toInstant().toString())) }
        // A drink two hours ago moves S7 off version 0 to 1. Three hours ago brings version 0
        // back, and S8 is not affected.
        assertEquals(1, 选版本(组件状态.S7, 刚喝, 时))
        assertEquals(0, 选版本(组件状态.S7, 刚喝.copy(喝水 = 刚喝.喝水.copy(上次喝水时间 = 时.minusHours(3).toInstant().toString())), 时))
        assertEquals(0, 选版本(组件状态.S8, 刚喝, 时))
    }

    @Test
    fun 主打按语气连签和阶段选图() {
        // There are 50 evening moments, at 22:45 and 23:20 on days 1 to 25, so the rotation is
        // sampled widely.
        val 晚 = (1..25).flatMap { 日 -> listOf(时刻(日, 22, 45), 时刻(日, 23, 20)) }
        fun 选(日期: ZonedDateTime, 连签: Int, 语气: String) = 快照(日期).let {
            选主打(选主打阶段(it, 日期), it.copy(语气 = 语气, 护肤 = it.护肤.copy(连续天数 = 连签)), 日期)
        }
        // The tone chooses the key family: 温柔 gives _w_ and 毒舌 gives _d_.
        assertTrue(晚.all { 选(it, 0, "温柔").文案键.startsWith("hk_3_w_") })
        assertTrue(晚.all { 选(it, 8, "毒舌").文案键.startsWith("hk_3_d_") })
        // hk_3_w_4 never comes up with a streak of 0, but it does with a streak of 8.
        assertFalse(晚.any { 选(it, 0, "温柔").文案键 == "hk_3_w_4" })
        assertTrue(晚.any { 选(it, 8, "温柔").文案键 == "hk_3_w_4" })
        val 最后 = 选(时刻(10, 23, 45), 8, "温柔")
        // The image name is the copy key without its tone marker; hk_3_w_4, for example, gives
        // hk_3_4.
        assertEquals(最后.文案键.replace("_w_", "_"), 最后.图名)
        // At 09:00 a break yields 断签, and a finished evening yields 今天做完.
        assertEquals(主打阶段.断签, 选主打阶段(快照(时刻(10, 9)).let { it.copy(护肤 = it.护肤.copy(昨天断签 = true)) }, 时刻(10, 9)))
        assertEquals(主打阶段.今天做完, 选主打阶段(快照(时刻(10, 9)).let { it.copy(护肤 = it.护肤.copy(晚上完成 = true)) }, 时刻(10, 9)))
    }

    @Test
    fun 生成内容填数字单位和占位() {
        val 日期 = 时刻(10, 21, 45)
        val s = 快照(日期)
        val 水 = 生成内容(组件状态.S7, s, 日期, 0)
        // With the fixture's 3 of 8 cups, the number is 3, the unit is "/ 8 杯", and the plus sign
        // shows.
        assertEquals("3" to "/ 8 杯", 水.数字 to 水.单位)
        assertTrue(水.加号)
        assertEquals("晚上那 3 步，\n打算拖到几点？", 生成内容(组件状态.S2, s, 日期, 0).句)
        assertEquals("8 杯喝满，\n今天水灵灵", 生成内容(组件状态.S8, s, 日期, 0).句)
        // 8 − 3 = 5 cups still to drink.
        assertEquals("晚上那套和 5 杯水，\n我看着你呢", 生成内容(组件状态.S21, s, 日期, 0).句)
        val 总览 = 生成内容(组件状态.S21, s, 日期, 1).四格
        // The four cells are: skincare 0 of 2 with neither morning nor evening done, 1800 − 900 =
        // 900 kcal left, 3 of 8 cups, and 8 days to the next period.
        assertEquals(listOf("护肤" to "0/2", "热量" to "剩 900", "喝水" to "3/8", "周期" to "还有 8 天"), 总览)
        // The excess is shown signed: 2100 − 1800 = +300.
        assertEquals("+300", 生成内容(组件状态.S11, s.copy(热量 = 热量数据(2100, 1800, 已记餐(true, true, true))), 日期, 0).数字)
        // An unknown phase shows "--" and an empty subtext.
        val 未知 = 生成内容(组件状态.S12, s.copy(周期 = 周期数据("未知", 0, 0)), 日期, 0)
        assertEquals("--" to "", 未知.数字 to 未知.副文)

        val en = s.copy(语言 = "en", 护肤 = s.护肤.copy(连续天数 = 1, 盲盒还差几天 = 1), 喝水 = 喝水数据(7, 8, null))
        // The English copy uses the singular for one day, "tomorrow" when the blind box is one day
        // off, and 8 − 7 = 1 cup left.
        assertEquals("20 minutes. 1 day on the line.", 生成内容(组件状态.S4, en, 日期, 0).句)
        assertEquals("All done! Blind box opens tomorrow.", 生成内容(组件状态.S6, en, 日期, 0).句)
        assertEquals("Tonight's routine + 1 cup. I'm watching.", 生成内容(组件状态.S21, en, 日期, 0).句)
        // At 02:10 there are 50 minutes to the 03:00 rollover, shown as 1 with the singular unit.
        // At 22:10, 4 h 50 min remain and the unit is plural.
        assertEquals("1" to "hr left", 生成内容(组件状态.N2, en, 时刻(11, 2, 10), 0).let { it.数字 to it.单位 })
        assertEquals("hrs left", 生成内容(组件状态.N2, en, 时刻(10, 22, 10), 0).单位)
    }

    @Test
    fun 主打内容截昵称并填倒计时() {
        fun 温和(日期: ZonedDateTime, 昵称: String?, 语言: String) =
            生成主打内容(快照(日期).copy(昵称 = 昵称, 语言 = 语言), 日期)
        // Finds the first noon, within 30 days, whose key is hk_1_w_3, so the nickname cases test
        // that line; first throws if none exists.
        val 叫名 = (1..30).map { 时刻(it, 12) }.first { 选主打(主打阶段.温和提醒, 快照(it), it).文案键 == "hk_1_w_3" }
        // In English the name is cut to eight letters with an ellipsis, and its first letter is
        // capitalized.
        assertEquals(listOf("Alexandr…?"), 温和(叫名, "alexandrina", "en").行)
        // Each emoji counts as one character, though it takes two UTF-16 units: six of the seven
        // are kept, with an ellipsis.
        assertEquals(listOf("😀😀😀😀😀😀…？"), 温和(叫名, "😀😀😀😀😀😀😀", "zh").行)
        // A blank nickname falls back to 你.
        assertEquals(listOf("你？"), 温和(叫名, " ", "zh").行)
        // At 22:45, 4 hours 15 minutes remain until 03:00. The number is the streak of 8 days,
        // shown with the danger flame.
        val 倒数 = (1..30).map { 时刻(it, 22, 45) }.first { 选主打(主打阶段.保护连胜, 快照(it), it).文案键 == "hk_3_w_3" }
        val 内容 = 温和(倒数, null, "zh")
        assertEquals(listOf("只剩4小时15分！"), 内容.行)
        assertEquals("8" to "天", 内容.数字 to 内容.单位)
        assertEquals("flame_danger", 内容.火苗图)
    }

    @Test
    fun 下次刷新取最早的未来时刻() {
        // Without a snapshot, the refresh follows fixed clock marks: 11:10 gives 11:30, 10:40
        // gives 11:00, 22:41 gives 22:50, and 02:45 gives 02:50.
        assertEquals(时刻(10, 11, 30), 下次刷新时刻(时刻(10, 11, 10), null))
        assertEquals(时刻(10, 11, 0), 下次刷新时刻(时刻(10, 10, 40), null))
        assertEquals(时刻(10, 22, 50), 下次刷新时刻(时刻(10, 22, 41), null))
        assertEquals(时刻(11, 2, 50), 下次刷新时刻(时刻(11, 2, 45), null))
        // Written at 10:20 on the 9th, the snapshot makes 10:20 on the 10th, 24 hours after the
        // write, the earliest refresh from 10:10.
        val s = 快照(时刻(9, 10, 20)).copy(写入时间 = 时刻(9, 10, 20).toInstant().toString())
        assertEquals(时刻(10, 10, 20), 下次刷新时刻(时刻(10, 10, 10), s))
        val 喝了 = s.copy(喝水 = s.喝水.copy(上次喝水时间 = 时刻(10, 7, 25).toInstant().toString()))
        // A drink at 07:25 adds a refresh three hours later, at 10:25, the moment version 0 may
        // return.
        assertEquals(时刻(10, 10, 25), 下次刷新时刻(时刻(10, 10, 24), 喝了))
        // An unreadable write time still yields a refresh time rather than none.
        assertNotNull(下次刷新时刻(时刻(10, 10, 24), 喝了.copy(写入时间 = "bad")))
    }
}
