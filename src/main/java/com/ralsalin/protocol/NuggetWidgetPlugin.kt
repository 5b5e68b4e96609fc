/*
 * Bridges JavaScript calls to the home-screen widgets through Capacitor. setSnapshot checks a JSON
 * snapshot with 组件快照.解析, stores the raw string under "snapshot" in the private "nugget_widget"
 * preferences, then calls 桌面组件刷新.刷新全部 so every widget redraws. clear removes that key and
 * refreshes the same way. The write always comes before the refresh. isInstalled and
 * installedKinds ask AppWidgetManager which providers have instances on the home screen, and
 * requestPin asks the launcher to add the skincare widget. The tutorial methods only resolve with
 * false flags, and goHome sends the app to the background.
 */
package com.ralsalin.protocol

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.ralsalin.protocol.widget.CaloriesWidgetProvider
import com.ralsalin.protocol.widget.CycleWidgetProvider
import com.ralsalin.protocol.widget.NestWidgetProvider
import com.ralsalin.protocol.widget.OverviewWidgetProvider
import com.ralsalin.protocol.widget.SkincareWidgetProvider
import com.ralsalin.protocol.widget.WaterWidgetProvider
import com.ralsalin.protocol.widget.桌面组件刷新
import com.ralsalin.protocol.widget.组件快照

/**
 * NuggetWidget —— JS 端把"今日快照 JSON"写入 widget 用的 SharedPreferences,
 * 并触发各 AppWidget 重新绘制.
 *
 * JS 调用 API:
 *   setSnapshot({json})   校验快照后写入 SharedPreferences 并刷新全部 widget
 *   clear()               清快照并刷新全部 widget
 *   isInstalled()         skincare widget 是否已加到桌面
 *   installedKinds()      已加到桌面的 widget 类型名(string array)
 *   requestPin()          用 AppWidgetManager.requestPinAppWidget 弹系统加桌面向导
 */
@CapacitorPlugin(name = "NuggetWidget")
class NuggetWidgetPlugin : Plugin() {

    @PluginMethod
    fun setSnapshot(call: PluginCall) {
        // getString gives null when the key is missing, so a missing key and an empty string are
        // both rejected before any parsing.
        val json = call.getString("json")
        if (json.isNullOrEmpty()) {
            call.reject("缺少 json")
            return
        }
        // The parse result is only a gate. The original string, not a re-serialised form, is what
        // gets stored, so readers must parse it again.
        val parsed = 组件快照.解析(json)
        if (parsed == null) {
            call.reject("快照格式不对或版本不支持")
            return
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so the
        // refresh below already sees the new snapshot in this process.
        context.getSharedPreferences("nugget_widget", Context.MODE_PRIVATE)
            .edit()
            .putString("snapshot", json)
            .apply()
        // The refresh must follow the write. Swapping the two would redraw the widgets from the
        // old snapshot.
        桌面组件刷新.刷新全部(context)
        call.resolve()
    }

    @PluginMethod
    fun clear(call: PluginCall) {
        // Same order as setSnapshot: remove first, then refresh, so the widgets see the snapshot
        // gone.
        context.getSharedPreferences("nugget_widget", Context.MODE_PRIVATE)
            .edit()
            .remove("snapshot")
            .apply()
        桌面组件刷新.刷新全部(context)
        call.resolve()
    }

    @PluginMethod
    fun isInstalled(call: PluginCall) {
        val mgr = AppWidgetManager.getInstance(context)
        // Only the skincare provider is checked. With just a water widget on the home screen,
        // installed is false.
        val comp = ComponentName(context, SkincareWidgetProvider::class.java)
        val ids = mgr.getAppWidgetIds(comp)
        call.resolve(JSObject().put("installed", ids.isNotEmpty()))
    }

    /**
     * 返回桌面已加的所有 widget type 名。
     */
    @PluginMethod
    fun installedKinds(call: PluginCall) {
        val mgr = AppWidgetManager.getInstance(context)
        // These names are what JS receives, in this order. A new provider class must be added here
        // to be reported.
        val providers = listOf(
            "skincare" to SkincareWidgetProvider::class.java,
            "overview" to OverviewWidgetProvider::class.java,
            "water" to WaterWidgetProvider::class.java,
            "calories" to CaloriesWidgetProvider::class.java,
            "cycle" to CycleWidgetProvider::class.java,
            "nest" to NestWidgetProvider::class.java
        )
        val arr = JSArray()
        for ((name, cls) in providers) {
            val comp = ComponentName(context, cls)
            // An empty id array means no instance of that kind is on the home screen. The result
            // can be an empty array.
            if (mgr.getAppWidgetIds(comp).isNotEmpty()) {
                arr.put(name)
            }
        }
        call.resolve(JSObject().put("kinds", arr))
    }

    @PluginMethod
    fun requestPin(call: PluginCall) {
        val mgr = AppWidgetManager.getInstance(context)
        // A launcher without pin support gets a resolve with supported false, not a rejection.
        if (!mgr.isRequestPinAppWidgetSupported) {
            call.resolve(JSObject().put("supported", false))
            return
        }
        // Android 12+ 支持 preview —— 用 widget_image 布局给 picker 作预览图。
        val preview: Bundle? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Any failure while building the preview falls back to null, and the pin request still
            // goes ahead without a preview.
            try {
                val views = RemoteViews(context.packageName, R.layout.widget_image)
                views.setImageViewResource(R.id.widget_image, R.drawable.hk_1_w_1)
                // The key matches AppWidgetManager.EXTRA_APPWIDGET_PREVIEW, which the launcher's
                // picker reads.
                Bundle().apply { putParcelable("appWidgetPreview", views) }
            } catch (_: Exception) { null }
        } else null
        val provider = ComponentName(context, SkincareWidgetProvider::class.java)
        // No success callback is passed, so accepted only means the launcher took the request, not
        // that the user added the widget.
        val accepted = mgr.requestPinAppWidget(provider, preview, null)
        call.resolve(JSObject().put("supported", accepted))
    }

    // ── Tutorial 相关方法在 Android 端为兼容 stub ──
    @PluginMethod
    fun prepareTutorial(call: PluginCall) {
        // no-op.
        call.resolve(JSObject().put("prepared", false))
    }

    @PluginMethod
    fun startTutorial(call: PluginCall) {
        // no-op.
        call.resolve(JSObject().put("started", false))
    }

    @PluginMethod
    fun stopTutorial(call: PluginCall) {
        // no-op.
        call.resolve()
    }

    // 发 HOME intent 把 app 切到后台.
    @PluginMethod
    fun goHome(call: PluginCall) {
        // activity can be null when no Activity is attached. The call then resolves with ok false.
        val a = activity
        if (a == null) {
            call.resolve(JSObject().put("ok", false))
            return
        }
        try {
            // NEW_TASK plus the HOME category brings the launcher to the front. The app moves to
            // the background without finishing.
            val intent = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            a.startActivity(intent)
            call.resolve(JSObject().put("ok", true))
        } catch (_: Exception) {
            // Any failure, such as no home activity to start, resolves with ok false and never
            // rejects.
            call.resolve(JSObject().put("ok", false))
        }
    }
}
