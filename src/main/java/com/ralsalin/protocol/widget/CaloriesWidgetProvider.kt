/*
 * Home-screen widget provider for 组件种类.热量, built on BaseWidgetProvider.
 */
package com.ralsalin.protocol.widget

class CaloriesWidgetProvider : BaseWidgetProvider(组件种类.热量)
