/*
 * Pairs the two strings 图名 and 文案键, compared by value as a data class.
 */
package com.ralsalin.protocol.widget

data class 主打选择(val 图名: String, val 文案键: String)
