/*
 * Home-screen widget provider for 组件种类.护肤, built on BaseWidgetProvider.
 */
package com.ralsalin.protocol.widget

class SkincareWidgetProvider : BaseWidgetProvider(组件种类.护肤)
