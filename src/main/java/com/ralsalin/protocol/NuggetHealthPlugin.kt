/*
 * Exposes Health Connect to a Capacitor web layer: an availability check, a read-permission
 * request, and a summary of today's steps, sleep, resting heart rate and active calories.
 * requestAuthorization validates the requested identifiers and maps each to a read permission. It
 * then checks granted permissions on a background coroutine and, only if some are missing,
 * launches the permission screen, whose result arrives in authorizationResult. readDailySummary
 * aggregates only the metrics whose permission is granted and reports the rest as JSON null. All
 * work shares one IO scope, calls are resolved on Main, and the scope is cancelled on destroy.
 */
package com.ralsalin.protocol

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.RestingHeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import java.time.Duration
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@CapacitorPlugin(name = "NuggetHealth")
class NuggetHealthPlugin : Plugin() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later plugin calls can
     * still start coroutines in it.
     */
    private val 插件作用域 = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The same contract instance builds the permission intent and parses its result, so both sides
     * agree on the permission-string format.
     */
    private val 权限请求契约: ActivityResultContract<Set<String>, Set<String>> =
        PermissionController.createRequestPermissionResultContract()

    @PluginMethod
    fun isAvailable(call: PluginCall) {
        val 状态 =
            HealthConnectClient.getSdkStatus(context, HEALTH_CONNECT_PROVIDER_PACKAGE)
        call.resolve(
            JSObject().apply {
                put("available", 状态 == HealthConnectClient.SDK_AVAILABLE)
                // A reason is added only when not available; any status code other than the two
                // known failures is reported as "unavailable".
                when (状态) {
                    HealthConnectClient.SDK_UNAVAILABLE -> put("reason", "unavailable")
                    HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ->
                        put("reason", "providerUpdateRequired")
                    HealthConnectClient.SDK_AVAILABLE -> Unit
                    else -> put("reason", "unavailable")
                }
            },
        )
    }

    @PluginMethod
    fun requestAuthorization(call: PluginCall) {
        val 标识列表 = 读取请求标识组(call) ?: return
        // The linked set keeps request order and collapses duplicates; identifiers were already
        // validated, so the mapping's error branch is not reached from here.
        val 权限列表 = 标识列表.mapTo(linkedSetOf(), ::获得读取权限)
        // Input is validated before the SDK status check, so a malformed request is rejected even
        // on a device without Health Connect.
        if (HealthConnectClient.getSdkStatus(context, HEALTH_CONNECT_PROVIDER_PACKAGE) !=
            HealthConnectClient.SDK_AVAILABLE
        ) {
            call.reject("当前设备无法使用 Health Connect")
            return
        }

        插件作用域.launch {
            try {
                val 已授权权限 = 获得客户端().permissionController.getGrantedPermissions()
                // When every requested permission is already held, the call resolves without
                // showing any UI.
                if (已授权权限.containsAll(权限列表)) {
                    withContext(Dispatchers.Main) {
                        call.resolve(JSObject().put("completed", true))
                    }
                    return@launch
                }
                val 请求意图 = 权限请求契约.createIntent(context, 权限列表)
                withContext(Dispatchers.Main) {
                    // Capacitor saves the call and routes the activity result to the method named
                    // by the callback string, which must match authorizationResult exactly.
                    startActivityForResult(call, 请求意图, "authorizationResult")
                }
            } catch (错误: Exception) {
                拒绝调用(call, "请求 Health Connect 权限失败", 错误)
            }
        }
    }

    @ActivityCallback
    private fun authorizationResult(call: PluginCall, result: ActivityResult) {
        try {
            // The parsed set of granted permissions is discarded, so "completed" only means the
            // screen returned; callers learn what was denied from null fields in readDailySummary.
            权限请求契约.parseResult(result.resultCode, result.data)
            call.resolve(JSObject().put("completed", true))
        } catch (错误: Exception) {
            call.reject("处理 Health Connect 权限结果失败：${错误.localizedMessage ?: 错误.javaClass.simpleName}")
        }
    }

    @PluginMethod
    fun readDailySummary(call: PluginCall) {
        if (HealthConnectClient.getSdkStatus(context, HEALTH_CONNECT_PROVIDER_PACKAGE) !=
            HealthConnectClient.SDK_AVAILABLE
        ) {
            call.reject("当前设备无法使用 Health Connect")
            return
        }

        插件作用域.launch {
            try {
                val 客户端 = 获得客户端()
                val 已授权权限 = 客户端.permissionController.getGrantedPermissions()
                val 当前时间 = ZonedDateTime.now()
                // Midnight in the device's current zone, used as the start of both the today
                // window and the sleep window.
                val 今天开始 = 当前时间.toLocalDate().atStartOfDay(当前时间.zone)
                // Sleep is counted from 18:00 yesterday until noon today, or until now if earlier.
                val 昨天睡眠开始 = 今天开始.minusDays(1).withHour(18)
                val 中午 = 今天开始.withHour(12)
                // For example, at 08:30 sleep is read from 18:00 yesterday to 08:30; at 15:00 the
                // window stops at 12:00.
                val 统计结束 = if (当前时间.isBefore(中午)) 当前时间 else 中午

                // Only granted metrics are requested, so a denied data type becomes null instead
                // of being asked for.
                val 总量指标 = mutableSetOf<AggregateMetric<*>>()
                if (步骤权限 in 已授权权限) {
                    总量指标.add(StepsRecord.COUNT_TOTAL)
                }
                if (静息心率权限 in 已授权权限) {
                    总量指标.add(RestingHeartRateRecord.BPM_AVG)
                }
                if (活动热量权限 in 已授权权限) {
                    总量指标.add(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
                }

                val 今日结果 =
                    if (总量指标.isEmpty()) {
                        null
                    } else {
                        // One aggregate call covers all granted daily metrics from today's
                        // midnight to now.
                        客户端.aggregate(
                            AggregateRequest(
                                metrics = 总量指标,
                                timeRangeFilter =
                                    TimeRangeFilter.between(
                                        今天开始.toInstant(),
                                        当前时间.toInstant(),
                                    ),
                            ),
                        )
                    }

                // Sleep needs its own request because its window differs from the today window
                // used for the other metrics.
                val 睡眠结果 =
                    if (睡眠权限 in 已授权权限 && 统计结束.isAfter(昨天睡眠开始)) {
                        客户端.aggregate(
                            AggregateRequest(
                                metrics = setOf(SleepSessionRecord.SLEEP_DURATION_TOTAL),
                                timeRangeFilter =
                                    TimeRangeFilter.between(
                                        昨天睡眠开始.toInstant(),
                                        统计结束.toInstant(),
                                    ),
                            ),
                        )
                    } else {
                        null
                    }

                val 结果 =
                    JSObject().apply {
                        put("date", 今天开始.format(DateTimeFormatter.ISO_LOCAL_DATE))
                        // The aggregate lookup yields null when there is no data for a metric, so
                        // both "no permission" and "no records" produce JSON null.
                        put(
                            "steps",
                            今日结果?.get(StepsRecord.COUNT_TOTAL)?.toDouble() ?: JSONObject.NULL,
                        )
                        put(
                            "sleepHours",
                            睡眠结果?.get(SleepSessionRecord.SLEEP_DURATION_TOTAL)?.let { 时长转小时(it) }
                                ?: JSONObject.NULL,
                        )
                        put(
                            "restingHeartRate",
                            今日结果?.get(RestingHeartRateRecord.BPM_AVG) ?: JSONObject.NULL,
                        )
                        // The Energy value is converted to kilocalories before being sent.
                        put(
                            "activeCalories",
                            今日结果?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)
                                ?.inKilocalories
                                ?: JSONObject.NULL,
                        )
                    }
                // Capacitor calls are resolved on the main thread, as in every other resolve and
                // reject path here.
                withContext(Dispatchers.Main) {
                    call.resolve(结果)
                }
            } catch (错误: Exception) {
                拒绝调用(call, "读取 Health Connect 数据失败", 错误)
            }
        }
    }

    override fun handleOnDestroy() {
        // Cancelling stops any pending reads, and calls whose coroutines have not finished are
        // never resolved.
        插件作用域.cancel()
        super.handleOnDestroy()
    }

    /**
     * Returns null after rejecting the call, so callers must return immediately. It rejects on a
     * missing or empty array, and on the first non-string or unsupported entry. Duplicates
     * collapse, so ["steps","steps"] becomes {steps}.
     */
    private fun 读取请求标识组(call: PluginCall): Set<String>? {
        val 标识数组 = call.getArray("read")
        if (标识数组 == null || 标识数组.length() == 0) {
            call.reject("没有指定需要读取的健康数据类型")
            return null
        }
        val 标识组 = linkedSetOf<String>()
        for (下标 in 0 until 标识数组.length()) {
            val 标识 = 标识数组.opt(下标)
            if (标识 !is String || 标识 !in 支持的标识组) {
                call.reject("不支持的 Health Connect 数据类型：$标识")
                return null
            }
            标识组.add(标识)
        }
        return 标识组
    }

    /**
     * error() throws IllegalStateException; the validator only admits identifiers listed in the
     * supported set, and each of them has a branch here.
     */
    private fun 获得读取权限(标识: String): String =
        when (标识) {
            "steps" -> 步骤权限
            "sleep" -> 睡眠权限
            "restingHeartRate" -> 静息心率权限
            "activeCalories" -> 活动热量权限
            else -> error("未处理的 Health Connect 数据类型：$标识")
        }

    /**
     * getOrCreate is called for each operation instead of caching a client.
     */
    private fun 获得客户端(): HealthConnectClient =
        HealthConnectClient.getOrCreate(context, HEALTH_CONNECT_PROVIDER_PACKAGE)

    private suspend fun 拒绝调用(call: PluginCall, 前缀: String, 错误: Exception) {
        withContext(Dispatchers.Main) {
            // Falls back to the exception's simple class name when it carries no localized
            // message.
            call.reject("$前缀：${错误.localizedMessage ?: 错误.javaClass.simpleName}")
        }
    }

    private fun 时长转小时(时长: Duration): Double = 时长.toMillis() / 3_600_000.0

    companion object {
        private const val HEALTH_CONNECT_PROVIDER_PACKAGE = "com.google.android.apps.healthdata"
        /**
         * Permission strings are compared by membership against the set returned by
         * getGrantedPermissions.
         */
        private val 步骤权限 = HealthPermission.getReadPermission(StepsRecord::class)
        private val 睡眠权限 = HealthPermission.getReadPermission(SleepSessionRecord::class)
        private val 静息心率权限 = HealthPermission.getReadPermission(RestingHeartRateRecord::class)
        private val 活动热量权限 = HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class)
        /**
         * Every entry here must have a matching branch in the permission mapping, or a validated
         * request would throw.
         */
        private val 支持的标识组 = setOf("steps", "sleep", "restingHeartRate", "activeCalories")
    }
}
