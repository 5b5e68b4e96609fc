/*
 * Derives business-day values from a zoned time. Every helper shifts the time back three hours, so
 * times before 03:00 fall on the previous date.
 */
package com.ralsalin.protocol.widget

import java.time.ZoneId
import java.time.ZonedDateTime

    fun 现在(): ZonedDateTime = ZonedDateTime.now(ZoneId.systemDefault())

    /** The business day starts at 03:00, so earlier hours count for the previous day. */
    fun 业务日字符串(日期: ZonedDateTime): String {
        val day = 日期.minusHours(3)
        // For example, 02:30 on the 5th becomes 23:30 on the 4th and gives the 4th, zero-padded.
        return "%04d-%02d-%02d".format(day.year, day.monthValue, day.dayOfMonth)
    }

    /**
     * This uses the same shifted date as the string, as a day count.
     */
    fun 业务日天数(日期: ZonedDateTime): Long =
        日期.minusHours(3).toLocalDate().toEpochDay()

    /**
     * Minutes into the business day, as counted by 组件时间点.
     */
    fun 业务日内分钟数(日期: ZonedDateTime): Int =
        组件时间点.业务日内分钟(日期.hour, 日期.minute)

    /** Minutes since midnight on the plain clock. */
    fun 时钟分钟数(日期: ZonedDateTime): Int =
        日期.hour * 60 + 日期.minute
