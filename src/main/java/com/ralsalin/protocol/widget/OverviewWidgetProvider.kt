/*
 * Home-screen widget provider for 组件种类.总览, built on BaseWidgetProvider.
 */
package com.ralsalin.protocol.widget

class OverviewWidgetProvider : BaseWidgetProvider(组件种类.总览)
