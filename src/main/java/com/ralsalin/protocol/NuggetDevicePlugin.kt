/*
 * Answers two bridge requests for device identifiers: the ANDROID_ID setting is returned on the
 * calling thread, and an advertising identifier is read only after the caller reports consent and
 * is resolved from a background thread.
 */
package com.ralsalin.protocol

import android.provider.Settings

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NuggetDevice")
class NuggetDevicePlugin : Plugin() {
    @PluginMethod
    fun getDeviceId(call: PluginCall) {
        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // An absent or empty setting is rejected rather than resolved with an empty id.
        if (deviceId.isNullOrEmpty()) {
            call.reject("无法读取 ANDROID_ID")
            return
        }

        call.resolve(JSObject()
            .put("deviceId", deviceId)
            .put("source", "android-id"))
    }

    @PluginMethod
    fun getAdvertisingId(call: PluginCall) {
        // A missing flag rejects the call, and false resolves status "denied" without reading
        // anything.
        val consentGranted = call.getBoolean("consentGranted")
            ?: return call.reject("consentGranted is required")
        if (!consentGranted) {
            call.resolve(JSObject().put("status", "denied"))
            return
        }
        readAdvertisingId(call)
    }

    private fun readAdvertisingId(call: PluginCall) {
        Thread {
            // The read runs on its own thread, so the call is resolved there. Status is always
            // returned, while identifier and kind are added only when the helper's result carries
            // a non-null identifier.
            val result = NuggetOaidHelper.读取(context)
            val response = JSObject().put("status", result.status)
            result.identifier?.let { response.put("identifier", it).put("kind", "oaid") }
            call.resolve(response)
        }.start()
    }
}
