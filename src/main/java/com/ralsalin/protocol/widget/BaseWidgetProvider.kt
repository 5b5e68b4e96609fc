/*
 * The joint between the launcher and the widget code. Each provider draws every one of its widget
 * ids from the stored snapshot (or a blank one) and the time, at the size the launcher reports, puts
 * the bitmap into layout widget_image with a click that opens the app on the card's page, and
 * schedules its next redraw at 下次刷新时刻. 桌面组件刷新 redraws every placed widget of all kinds.
 */
package com.ralsalin.protocol.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.widget.RemoteViews
import java.time.ZonedDateTime
import java.util.Locale

import com.ralsalin.protocol.MainActivity
import com.ralsalin.protocol.R

abstract class BaseWidgetProvider(private val 种类: 组件种类) : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        绘制全部(context, appWidgetManager, appWidgetIds)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        绘制全部(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    private fun 绘制全部(context: Context, mgr: AppWidgetManager, ids: IntArray) {
        val 时刻 = 现在()
        val 存的快照 = 组件快照.读取(context)
        val 快照 = 存的快照 ?: 组件快照.空白(时刻, if (Locale.getDefault().language == "en") "en" else "zh")
        for (id in ids) 绘制(context, mgr, id, 快照, 时刻)
        安排下次刷新(context, mgr, 下次刷新时刻(时刻, 存的快照))
    }

    private fun 绘制(context: Context, mgr: AppWidgetManager, id: Int, 快照: 组件快照, 时刻: ZonedDateTime) {
        // Portrait size as the launcher reports it: min width and max height, in dp.
        val 选项 = mgr.getAppWidgetOptions(id)
        val 宽dp = 选项.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH).takeIf { it > 0 }
        val 高dp = 选项.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT).takeIf { it > 0 }
        // Medium when the reported shape is nearer the 363x170 design than the 170x170 one.
        val 中号 = 宽dp != null && 高dp != null && 宽dp * 2 * 170 > 高dp * (363 + 170)
        val 密度 = context.resources.displayMetrics.density
        val 宽 = ((宽dp ?: 170) * 密度).toInt()
        val 高 = ((高dp ?: 170) * 密度).toInt()
        // 22 of the design's 170 units, scaled with the card.
        val 圆角 = minOf(宽, 高) * 22f / 170f

        val 图: Bitmap
        val 页面: String
        val 状态链接: String
        if (种类 == 组件种类.护肤 && 中号) {
            val 阶段 = 选主打阶段(快照, 时刻)
            图 = WidgetRenderer.渲染主打(context, 生成主打内容(快照, 时刻), 宽, 高, 圆角)
            页面 = 阶段.页面
            状态链接 = 阶段.状态链接名
        } else {
            val 状态 = 选状态(种类, 快照, 时刻, 中号)
            val 版本 = 选版本(状态, 快照, 时刻)
            图 = WidgetRenderer.渲染(context, 状态, 生成内容(状态, 快照, 时刻, 版本), 版本, 中号, 宽, 高, 圆角)
            页面 = 页面名(状态)
            状态链接 = 状态.键
        }

        val 链接 = Uri.parse(
            "${context.getString(R.string.custom_url_scheme)}://$页面?kind=${种类链接名(种类)}&state=$状态链接",
        )
        val 打开 = Intent(Intent.ACTION_VIEW, 链接, context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val views = RemoteViews(context.packageName, R.layout.widget_image)
        views.setImageViewBitmap(R.id.widget_image, 图)
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(context, id, 打开, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE),
        )
        mgr.updateAppWidget(id, views)
    }

    /** One alarm per provider, replaced on every draw, that sends this provider an update for all its ids. */
    private fun 安排下次刷新(context: Context, mgr: AppWidgetManager, 时刻: ZonedDateTime) {
        val 组件 = ComponentName(context, javaClass)
        val 更新 = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .setComponent(组件)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mgr.getAppWidgetIds(组件))
        val 待发 = PendingIntent.getBroadcast(
            context, 种类.ordinal, 更新, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val 闹钟 = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        闹钟.set(AlarmManager.RTC, 时刻.toInstant().toEpochMilli(), 待发)
    }
}

object 桌面组件刷新 {

    private val 全部提供者 = listOf(
        SkincareWidgetProvider::class.java,
        OverviewWidgetProvider::class.java,
        WaterWidgetProvider::class.java,
        CaloriesWidgetProvider::class.java,
        CycleWidgetProvider::class.java,
        NestWidgetProvider::class.java,
    )

    /** Redraws every placed widget now, on the calling thread, so the new snapshot shows at once. */
    fun 刷新全部(context: Context) {
        val mgr = AppWidgetManager.getInstance(context)
        for (类 in 全部提供者) {
            val ids = mgr.getAppWidgetIds(ComponentName(context, 类))
            if (ids.isNotEmpty()) 类.getDeclaredConstructor().newInstance().onUpdate(context, mgr, ids)
        }
    }
}
