/*
 * Decodes a base64 PNG or JPEG from the web layer, then either shares it through the system
 * chooser or saves it to the device. Sharing writes a cache file, exposes it through FileProvider
 * and opens a chooser. It finishes either when a per-session broadcast names the chosen app or,
 * slightly later, when the chooser activity returns. Saving writes straight into MediaStore on API
 * 29 and above, and on older versions it goes through the system document creator. The fields
 * currentShare and pendingSaveCall allow only one share or document save at a time, and both are
 * read and set on the UI thread.
 */
package com.ralsalin.protocol

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.service.chooser.ChooserResult
import android.util.Base64

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 负责 Android 图片导出、保存和系统分享。
 *
 * 调用参数：
 * - base64：不带 data URL 前缀的 PNG 或 JPEG 数据
 * - mimeType：image/png 或 image/jpeg
 *
 * 返回：
 * - 保存：{ saved: true|false }
 * - 分享：{ completed: true|false; channel?: string }
 */
@CapacitorPlugin(name = "NuggetShare")
class NuggetSharePlugin : Plugin() {
    /**
     * Everything needed to finish or tear down one share: the call to resolve, the receiver to
     * unregister and the chooser callback to cancel.
     */
    private data class ShareSession(
        val call: PluginCall,
        val receiver: BroadcastReceiver,
        val chooserCallback: PendingIntent,
    )

    /**
     * The decoded bytes, with the MIME type and the file extension that readImage derived from it.
     */
    private data class ImageData(
        val data: ByteArray,
        val mimeType: String,
        val extension: String,
    )

    /**
     * Used only for the delayed fallback finish of a share, so handleOnDestroy can drop any
     * pending post.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null from just before the chooser opens until finishShare or clearShare runs.
     */
    private var currentShare: ShareSession? = null
    /**
     * Set only on the pre-API 29 document path, and cleared when its result arrives or its launch
     * fails.
     */
    private var pendingSaveCall: PluginCall? = null

    @PluginMethod
    fun shareImage(call: PluginCall) {
        val poster = readImage(call) ?: return

        try {
            val cacheDirectory = File(context.cacheDir, "nugget-share").apply {
                mkdirs()
            }
            // Files last modified more than one day before now are deleted first. A file written
            // 25 hours ago goes, and one written 2 hours ago stays, so the cache does not grow
            // with every share.
            val expirationTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            cacheDirectory.listFiles()
                ?.filter { it.lastModified() < expirationTime }
                ?.forEach { it.delete() }

            // createTempFile adds a random part to the name, so repeated shares never overwrite a
            // file that a receiving app may still be reading.
            val file = File.createTempFile("Nugget-", ".${poster.extension}", cacheDirectory)
            file.writeBytes(poster.data)

            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = poster.mimeType
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant flag covers URIs in clipData, so setting the same URI there lets the
            // chosen app actually open the stream.
            intent.clipData = ClipData.newRawUri("Nugget", uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            // The chooser launch and the busy check both run on the UI thread, where the session
            // fields are changed.
            activity.runOnUiThread { openSystemShare(call, intent) }
        } catch (error: Exception) {
            call.reject("准备分享图片失败", error)
        }
    }

    private fun openSystemShare(call: PluginCall, shareIntent: Intent) {
        // A second image operation is refused while any share or pre-API 29 save is in flight.
        if (currentShare != null || pendingSaveCall != null) {
            call.reject("已有图片操作正在进行")
            return
        }

        // A random action per session means a late broadcast from an earlier chooser can never
        // match this receiver.
        val action = "${context.packageName}.SHARE_CHOSEN.${UUID.randomUUID()}"
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val selected = readChosenComponent(intent) ?: return
                finishShare(call, shareChannel(selected.packageName))
            }
        }
        // FLAG_ONE_SHOT lets the callback fire at most once. On API 31 and above the intent must
        // be declared mutable so the system can add the chosen component extras to it.
        var callbackFlags = PendingIntent.FLAG_ONE_SHOT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            callbackFlags = callbackFlags or PendingIntent.FLAG_MUTABLE
        }
        val chooserCallback = PendingIntent.getBroadcast(
            context,
            0,
            Intent(action).setPackage(context.packageName),
            callbackFlags,
        )

        try {
            // The receiver is registered before the session is stored and the chooser is started,
            // so a selection broadcast cannot arrive unheard.
            ContextCompat.registerReceiver(
                context,
                receiver,
                IntentFilter(action),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            currentShare = ShareSession(call, receiver, chooserCallback)
            startActivityForResult(
                call,
                Intent.createChooser(shareIntent, null, chooserCallback.intentSender),
                "shareResult",
            )
        } catch (error: Exception) {
            // clearShare unregisters the receiver if the session was already stored, and the
            // callback is cancelled in either case.
            clearShare()
            chooserCallback.cancel()
            call.reject("打开系统分享面板失败", error)
        }
    }

    private fun readChosenComponent(intent: Intent): ComponentName? {
        // On API 35 and above a chooser result extra is preferred. When it is present, its
        // selected component is returned even if null, with no fallback to the older extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val result = IntentCompat.getParcelableExtra(
                intent,
                Intent.EXTRA_CHOOSER_RESULT,
                ChooserResult::class.java,
            )
            if (result != null) return result.selectedComponent
        }
        return IntentCompat.getParcelableExtra(
            intent,
            Intent.EXTRA_CHOSEN_COMPONENT,
            ComponentName::class.java,
        )
    }

    @ActivityCallback
    private fun shareResult(call: PluginCall?, result: ActivityResult) {
        // Ignores results for calls that are not the current share, for example one that the
        // broadcast has already finished.
        if (call == null || currentShare?.call !== call) return
        // Waits 500 ms before finishing without a channel, which gives the selection broadcast
        // time to arrive first and report the app that was picked.
        mainHandler.postDelayed({ finishShare(call, null) }, 500)
    }

    private fun finishShare(call: PluginCall, channel: String?) {
        // Whichever path runs first wins, and the later one returns here because the session is
        // already gone.
        if (currentShare?.call !== call) return
        clearShare()
        // completed is true only when a channel was resolved; for example, a selected package
        // outside the known list yields completed true with channel "other".
        call.resolve(JSObject().put("completed", channel != null).apply {
            if (channel != null) put("channel", channel)
        })
    }

    private fun clearShare() {
        // The field is cleared before unregistering, so a repeated call, such as from
        // handleOnDestroy after a finished share, does nothing.
        val share = currentShare ?: return
        currentShare = null
        context.unregisterReceiver(share.receiver)
        share.chooserCallback.cancel()
    }

    @PluginMethod
    fun saveImage(call: PluginCall) {
        val poster = readImage(call) ?: return
        val fileName = "Nugget-${System.currentTimeMillis()}.${poster.extension}"

        // On API 29 and above the image goes straight into the shared pictures collection on the
        // calling thread, with no picker and no busy check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                saveToAlbum(poster, fileName)
                call.resolve(JSObject().put("saved", true))
            } catch (error: Exception) {
                call.reject("保存图片到相册失败", error)
            }
            return
        }

        activity.runOnUiThread {
            if (currentShare != null || pendingSaveCall != null) {
                call.reject("已有图片操作正在进行")
                return@runOnUiThread
            }

            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = poster.mimeType
            intent.putExtra(Intent.EXTRA_TITLE, fileName)

            try {
                // Set before launching so that a second request arriving during the picker is
                // refused.
                pendingSaveCall = call
                startActivityForResult(call, intent, "documentResult")
            } catch (error: Exception) {
                pendingSaveCall = null
                call.reject("打开系统文件保存器失败", error)
            }
        }
    }

    @ActivityCallback
    private fun documentResult(call: PluginCall?, result: ActivityResult) {
        // Cleared before any early return, so a cancelled or failed picker never leaves the plugin
        // busy.
        pendingSaveCall = null
        if (call == null) return

        // A cancelled picker is not an error and resolves saved false.
        if (result.resultCode != Activity.RESULT_OK) {
            call.resolve(JSObject().put("saved", false))
            return
        }

        val destination = result.data?.data
        if (destination == null) {
            call.reject("系统文件保存器没有返回保存位置")
            return
        }

        // Writing is moved off the UI thread. The image is decoded again from the call's own data,
        // because only the call survives across the picker.
        bridge.execute {
            val poster = readImage(call) ?: return@execute
            try {
                writeImage(destination, poster.data)
                call.resolve(JSObject().put("saved", true))
            } catch (error: Exception) {
                call.reject("保存图片失败", error)
            }
        }
    }

    @Throws(IOException::class)
    private fun saveToAlbum(poster: ImageData, fileName: String) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, poster.mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/Nugget")
            // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are written
            // and the flag is set back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val destination = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("系统没有创建相册条目")

        try {
            writeImage(destination, poster.data)
            val completedValues = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            // Anything other than exactly one updated row counts as failure, so the entry is never
            // left pending without an error.
            if (resolver.update(destination, completedValues, null, null) != 1) {
                throw IOException("系统没有更新相册条目")
            }
        } catch (error: Exception) {
            // On any failure the half-written row is removed, and a failed delete is attached to
            // the original error as suppressed instead of replacing it.
            try {
                resolver.delete(destination, null, null)
            } catch (deleteError: Exception) {
                error.addSuppressed(deleteError)
            }
            throw error
        }
    }

    @Throws(IOException::class)
    private fun writeImage(address: Uri, data: ByteArray) {
        val stream = context.contentResolver.openOutputStream(address)
            ?: throw IOException("系统没有打开图片输出流")
        // use closes the stream even when write throws.
        stream.use { it.write(data) }
    }

    private fun readImage(call: PluginCall): ImageData? {
        val base64 = call.getString("base64")
        val mimeType = call.getString("mimeType")
        // Only these two types map to an extension. Any other type, such as image/gif, or a
        // missing type gives null and is rejected just below.
        val extension = when (mimeType) {
            "image/png" -> "png"
            "image/jpeg" -> "jpg"
            else -> null
        }
        if (base64.isNullOrEmpty() || mimeType == null || extension == null) {
            call.reject("图片类型或数据无效")
            return null
        }

        return try {
            // Base64.DEFAULT decoding throws IllegalArgumentException on malformed input, which
            // becomes a rejection instead of a crash.
            ImageData(Base64.decode(base64, Base64.DEFAULT), mimeType, extension)
        } catch (error: IllegalArgumentException) {
            call.reject("图片数据无效", error)
            null
        }
    }

    /**
     * Several package names can share one label, and any package not listed maps to "other", so
     * the result is never null.
     */
    private fun shareChannel(packageName: String): String = when (packageName) {
        "com.tencent.mm" -> "wechat"
        "com.ss.android.ugc.aweme",
        "com.zhiliaoapp.musically",
        -> "douyin"
        "com.xingin.xhs" -> "xiaohongshu"
        "com.instagram.android" -> "instagram"
        "com.google.android.apps.messaging",
        "com.samsung.android.messaging",
        "com.android.mms",
        -> "messages"
        "com.google.android.gm",
        "com.samsung.android.email.provider",
        "com.android.email",
        -> "mail"
        else -> "other"
    }

    /**
     * Tears down an open share session and drops any pending delayed finish, so nothing runs
     * against the plugin after it is destroyed.
     */
    override fun handleOnDestroy() {
        clearShare()
        mainHandler.removeCallbacksAndMessages(null)
        super.handleOnDestroy()
    }
}
