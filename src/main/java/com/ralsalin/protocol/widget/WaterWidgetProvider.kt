/*
 * Home-screen widget provider for 组件种类.喝水, built on BaseWidgetProvider.
 */
package com.ralsalin.protocol.widget

class WaterWidgetProvider : BaseWidgetProvider(组件种类.喝水)
