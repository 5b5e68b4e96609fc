/*
 * Home-screen widget provider for 组件种类.小窝, built on BaseWidgetProvider.
 */
package com.ralsalin.protocol.widget

class NestWidgetProvider : BaseWidgetProvider(组件种类.小窝)
