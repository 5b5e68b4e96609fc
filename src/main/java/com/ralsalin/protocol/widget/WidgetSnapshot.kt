/*
 * Derives business-day values from a zoned time. Every helper shifts the time back three hours, so
 * times before 03:00 fall on the previous date.
 */
package com.ralsalin.protocol.widget

import android.content.Context
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

    fun 现在(): ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())

    /** The business day starts at 03:00, so earlier hours count for the previous day. */
    fun 业务日字符串(日期: ZonedDateTime): String {
        val day = 日期.minusHours(组件时间点.业务日分界小时.toLong())
        // For example, 02:30 on the 5th becomes 23:30 on the 4th and gives the 4th, zero-padded.
        return "%04d-%02d-%02d".format(day.year, day.monthValue, day.dayOfMonth)
    }

    /**
     * This uses the same shifted date as the string, as a day count.
     */
    fun 业务日天数(日期: ZonedDateTime): Long =
        日期.minusHours(组件时间点.业务日分界小时.toLong()).toLocalDate().toEpochDay()

    /**
     * Minutes into the business day, as counted by 组件时间点.
     */
    fun 业务日内分钟数(日期: ZonedDateTime): Int =
        组件时间点.业务日内分钟(日期.hour, 日期.minute)

    /** Minutes since midnight on the plain clock. */
    fun 时钟分钟数(日期: ZonedDateTime): Int =
        日期.hour * 60 + 日期.minute

/*
 * Holds the widget's state as one immutable snapshot. It is stored as a JSON string under a single
 * SharedPreferences key, read back through 读取 and 解析, and rolled forward to a given date by 对齐到
 * before use. 解析 builds the nested 护肤, 喝水, 热量, 周期 and optional 小窝 records field by field, and any
 * missing required field makes the whole result null. 对齐到 returns copies: it first drops a stale
 * milestone and then, only on a new business day, zeroes the daily counters. 空白 gives a version-4
 * starting snapshot for when nothing usable is stored.
 */
/** 带版本号的 widget 快照,以 JSON 形式存放在 SharedPreferences 里。 */
data class 组件快照(
    val 版本: Int,
    val 写入时间: String,                   // ISO-8601
    val 业务日: String,                 // 写入快照时所在的业务日
    val 语言: String,
    val 语气: String,
    val 已登录: Boolean,
    val 有护肤计划: Boolean,
    val 护肤: 护肤数据,
    val 喝水: 喝水数据,
    val 热量: 热量数据,
    val 周期: 周期数据,
    val 小窝: 小窝数据?,             // v2 起才有,更早的版本为 null
    val 昵称: String? = null,             // 缺省或为空时为 null
) {
    /** 把快照对齐到给定日期:
     *  - 业务日一致 ⇒ 只清掉过期的小窝里程碑。
     *  - 业务日不同 ⇒ 进了新的一天,把每日计数归零,并判定护肤是否断签。 */
    fun 对齐到(日期: ZonedDateTime): 组件快照 {
        // 小窝里程碑:写入时间超过 24 小时就算过期,清掉。
        val 小窝对齐 = 小窝?.let { 清掉过期里程碑(it, 日期) }
        // The early return below keeps every counter when the snapshot was written on the same
        // business day; only the milestone from the step above can change.
        val 今天 = 业务日字符串(日期)
        if (业务日 == 今天) return copy(小窝 = 小窝对齐)
        // 断签判定:上次的业务日正好是昨天,且昨天早晚都没完成。
        val 昨天 = 日期.minusDays(1)
        val 昨天业务日 = 业务日字符串(昨天)
        // A break is recorded only when the last saved day is exactly yesterday and both morning
        // and evening were left undone; e.g. a 业务日 of yesterday with 早上完成 true keeps the streak.
        val 中间断档 = 业务日 == 昨天业务日 && !护肤.早上完成 && !护肤.晚上完成
        // 小窝:新的一天清空饱腹、水分、已喂和打卡状态;只有昨天打过卡才保留连续天数。
        val 清晨小窝: 小窝数据? = 小窝对齐?.let {
            // The streak survives only a one-day step with yesterday checked in; a snapshot two
            // business days old resets it to 0 even if it was checked in.
            it.copy(
                连续天数 = if (业务日 == 昨天业务日) {
                    if (it.今天已打卡) it.连续天数 else 0
                } else 0,
                饱腹 = 0,
                水分 = 0,
                今日已喂 = 已记餐(早 = false, 中 = false, 晚 = false),
                今天已打卡 = false,
            )
        }
        // 业务日 is moved to today here so that a second call with the same date takes the early
        // return above and does not reset again.
        return copy(
            业务日 = 今天,
            护肤 = 护肤.copy(
                连续天数 = if (中间断档) 0 else 护肤.连续天数,
                昨天断签 = 中间断档,
                早上完成 = false,
                晚上完成 = false,
                今日已做步数 = null,
            ),
            喝水 = 喝水.copy(已喝杯数 = 0),
            热量 = 热量.copy(已吃千卡 = 0, 已记 = 已记餐(早 = false, 中 = false, 晚 = false)),
            小窝 = 清晨小窝,
        )
    }

    /** 写入时间距给定日期超过 24 小时,就把里程碑清成 null;写入时间解析不了时原样返回。 */
    private fun 清掉过期里程碑(原: 小窝数据, 日期: ZonedDateTime): 小窝数据 {
        val 写入瞬间 = 解析时间(写入时间) ?: return 原
        // Worked example: written at 10:00 and aligned at 10:00 the next day gives exactly 86400
        // seconds, which keeps the milestone; one second later it is cleared.
        val 已过去秒 = 日期.toInstant().epochSecond - 写入瞬间.epochSecond
        return if (已过去秒 > 组件时间点.里程碑有效小时 * 3600) 原.copy(刚达成里程碑 = null) else 原
    }

    companion object {
        const val 偏好文件 = "nugget_widget"

        const val 快照键 = "snapshot"

        /** 能读取的快照版本范围。 */
        val 可读版本: IntRange = 1..4

        /**
         * Returns null when the key was never written, otherwise whatever 解析 yields.
         */
        fun 读取(context: Context): 组件快照? {
            val json = context.getSharedPreferences(偏好文件, Context.MODE_PRIVATE)
                .getString(快照键, null) ?: return null
            return 解析(json)
        }

        fun 解析(文本: String): 组件快照? = try {
            val 根 = JSONObject(文本)
            // Versions outside 1..4 yield null before any other field is read.
            if (根.getInt("版本") !in 可读版本) {
                // 不认识的版本就返回空
                null
            } else {
                // getJSONObject and the other get calls throw on a missing key or a wrong type;
                // the catch at the end turns that into a null snapshot rather than a partial one.
                val 护肤 = 根.getJSONObject("护肤")
                val 喝水 = 根.getJSONObject("喝水")
                val 热量 = 根.getJSONObject("热量")
                val 已记 = 热量.getJSONObject("已记")
                val 周期 = 根.getJSONObject("周期")
                // 今日已打卡 is null when its key is absent or JSON null; org.json isNull is also true
                // for a missing key, so an absent 上次喝水时间 becomes null; 小窝 is read only from
                // version 2 on; a missing, null or empty 昵称 ends up null.
                组件快照(
                    版本 = 根.getInt("版本"),
                    写入时间 = 根.getString("写入时间"),
                    业务日 = 根.getString("业务日"),
                    语言 = 根.getString("语言"),
                    语气 = 根.getString("语气"),
                    已登录 = 根.getBoolean("已登录"),
                    有护肤计划 = 根.getBoolean("有护肤计划"),
                    护肤 = 护肤数据(
                        连续天数 = 护肤.getInt("连续天数"),
                        昨天断签 = 护肤.getBoolean("昨天断签"),
                        早上完成 = 护肤.getBoolean("早上完成"),
                        晚上完成 = 护肤.getBoolean("晚上完成"),
                        晚上剩几步 = 护肤.getInt("晚上剩几步"),
                        盲盒还差几天 = 护肤.getInt("盲盒还差几天"),
                        今日已做步数 = 可空整数(护肤, "今日已做步数"),
                        今日总步数 = 可空整数(护肤, "今日总步数"),
                        今日已打卡 = if (护肤.has("今日已打卡") && !护肤.isNull("今日已打卡")) 护肤.getBoolean("今日已打卡") else null,
                    ),
                    喝水 = 喝水数据(
                        已喝杯数 = 喝水.getInt("已喝杯数"),
                        目标杯数 = 喝水.getInt("目标杯数"),
                        上次喝水时间 = if (喝水.isNull("上次喝水时间")) null else 喝水.getString("上次喝水时间"),
                    ),
                    热量 = 热量数据(
                        已吃千卡 = 热量.getInt("已吃千卡"),
                        目标千卡 = 热量.getInt("目标千卡"),
                        已记 = 已记餐(
                            早 = 已记.getBoolean("早"),
                            中 = 已记.getBoolean("中"),
                            晚 = 已记.getBoolean("晚"),
                        ),
                    ),
                    周期 = 周期数据(
                        阶段 = 周期.getString("阶段"),
                        第几天 = 周期.getInt("第几天"),
                        距下次经期天数 = 周期.getInt("距下次经期天数"),
                    ),
                    小窝 = if (根.getInt("版本") >= 2) 解析小窝(根) else null,
                    昵称 = if (根.isNull("昵称")) null else 根.optString("昵称", "").ifEmpty { null },
                )
            }
        } catch (_: Exception) {
            null
        }

        /** v2 字段:缺了整段或解析出错时返回 null,不影响快照其余部分。 */
        private fun 解析小窝(根: JSONObject): 小窝数据? = try {
            // optJSONObject returns null for a missing key or a non-object value, so such data
            // gives a null 小窝; errors inside are caught here and do not discard the rest of the
            // snapshot.
            val 小窝 = 根.optJSONObject("小窝")
            if (小窝 == null) null else {
                val 已喂 = 小窝.optJSONObject("今日已喂")
                小窝数据(
                    连续天数 = 小窝.getInt("连续天数"),
                    饱腹 = 小窝.getInt("饱腹"),
                    水分 = 小窝.getInt("水分"),
                    // 缺少“今日已喂”时按三餐都已喂处理
                    今日已喂 = if (已喂 == null) 已记餐(早 = true, 中 = true, 晚 = true)
                    else 已记餐(
                        早 = 已喂.getBoolean("早"),
                        中 = 已喂.getBoolean("中"),
                        晚 = 已喂.getBoolean("晚"),
                    ),
                    今天已打卡 = 小窝.getBoolean("今天已打卡"),
                    刚达成里程碑 = 可空整数(小窝, "刚达成里程碑"),
                )
            }
        } catch (_: Exception) {
            null
        }

        /**
         * A missing key also counts as null; a present non-integer value throws to the caller's
         * catch, which in 解析 nulls the whole snapshot.
         */
        private fun 可空整数(对象: JSONObject, 键: String): Int? =
            if (对象.isNull(键)) null else 对象.getInt(键)

        /** 解析带偏移的 ISO-8601 时间;为 null 或解析失败时返回 null。 */
        fun 解析时间(文本: String?): Instant? {
            if (文本 == null) return null
            return try {
                // ISO_OFFSET_DATE_TIME accepts a trailing Z, so the Instant.toString form written
                // by 空白 parses; a time without an offset returns null, which makes 清掉过期里程碑 keep
                // the milestone.
                OffsetDateTime.parse(文本, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant()
            } catch (_: Exception) {
                null
            }
        }

        /** 各项都为零值的空白快照 */
        fun 空白(日期: ZonedDateTime, 语言: String): 组件快照 = 组件快照(
            版本 = 4,
            写入时间 = 日期.toInstant().toString(),
            业务日 = 业务日字符串(日期),
            语言 = 语言,
            语气 = "温柔",
            已登录 = false,
            有护肤计划 = false,
            护肤 = 护肤数据(
                连续天数 = 0, 昨天断签 = false, 早上完成 = false, 晚上完成 = false,
                晚上剩几步 = 0, 盲盒还差几天 = 0, 今日已做步数 = null, 今日总步数 = null,
            ),
            喝水 = 喝水数据(已喝杯数 = 0, 目标杯数 = 8, 上次喝水时间 = null),
            热量 = 热量数据(
                已吃千卡 = 0, 目标千卡 = 0,
                已记 = 已记餐(早 = false, 中 = false, 晚 = false),
            ),
            周期 = 周期数据(阶段 = "未知", 第几天 = 0, 距下次经期天数 = 0),
            小窝 = null,
        )
    }
}
