/*
 * Reads the advertising identifier (OAID) from the device's OAID provider and maps its answer to a
 * status and an optional identifier. It blocks while the provider answers, so callers run it off
 * the main thread.
 */
package com.ralsalin.protocol

import android.content.Context

import device.oaid.OaidProvider

object NuggetOaidHelper {

    /** status: "available" (with identifier), "unsupported", "limited", "unavailable" or "error". */
    class 结果(val status: String, val identifier: String?)

    fun 读取(context: Context): 结果 {
        val 回答 = try {
            OaidProvider.query(context)
        } catch (错误: Exception) {
            return 结果("error", null)
        }
        val 标识 = 回答.oaid
        return when {
            !回答.supported -> 结果("unsupported", null)
            标识.isNullOrBlank() -> 结果("unavailable", null)
            // A user who limits ad tracking gets an identifier of zeros.
            标识.all { it == '0' || it == '-' } -> 结果("limited", null)
            else -> 结果("available", 标识)
        }
    }
}
