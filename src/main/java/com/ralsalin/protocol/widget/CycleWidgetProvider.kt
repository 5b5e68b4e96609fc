/*
 * Home-screen widget provider for 组件种类.周期, built on BaseWidgetProvider.
 */
package com.ralsalin.protocol.widget

class CycleWidgetProvider : BaseWidgetProvider(组件种类.周期)
