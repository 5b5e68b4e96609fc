/*
 * Exposes one bridge method that checks a URL sent from the web layer and hands it to any
 * installed app that can view browsable HTTPS links. It resolves once the launch succeeds and
 * rejects with a reason otherwise.
 */
package com.ralsalin.protocol

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "NuggetAppUpdate")
class NuggetAppUpdatePlugin : Plugin() {
    @PluginMethod
    fun openUpdateUrl(call: PluginCall) {
        // Null, empty and whitespace-only values all end the call here, before any parsing.
        val rawUrl = call.getString("url")?.takeIf { it.isNotBlank() } ?: run {
            call.reject("Update URL is required")
            return
        }
        val updateUrl = Uri.parse(rawUrl)
        // An http URL, or an https URL with no host part, is rejected.
        if (updateUrl.scheme != "https" || updateUrl.host.isNullOrBlank()) {
            call.reject("Update URL must use HTTPS and include a host")
            return
        }

        activity.runOnUiThread {
            try {
                // The browsable category limits handlers to apps that accept browser links, and
                // the call is resolved only after startActivity returns without throwing.
                val intent = Intent(Intent.ACTION_VIEW, updateUrl).addCategory(Intent.CATEGORY_BROWSABLE)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                call.resolve()
            } catch (error: ActivityNotFoundException) {
                call.reject("No application can open the update URL", error)
            } catch (error: SecurityException) {
                call.reject("Opening the update URL was denied", error)
            }
        }
    }
}
