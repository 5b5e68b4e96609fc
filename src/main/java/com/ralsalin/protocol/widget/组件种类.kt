/*
 * Enumerates the widget kinds; declaration order fixes each one's ordinal.
 */
package com.ralsalin.protocol.widget

enum class 组件种类 {
    护肤,
    总览,
    喝水,
    热量,
    周期,
    小窝,
}
