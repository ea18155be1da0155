/*
 * An update offered by the update manifest, and the download of its APK into the app's cache,
 * handed out as a FileProvider Uri that the install intent can grant to the package installer.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * One build named by the manifest: its version [code], display [name], the APK's download [url]
 * and the release [notes].
 */
data class AppUpdate(
    val code: Int,
    val name: String,
    val url: String,
    val notes: String,
)

/**
 * Downloads the APK of [update] into `cache/exports/` and returns its FileProvider Uri, or null when
 * the manifest gave no URL or the download failed. Blocking: call it on an IO thread.
 */
fun downloadUpdate(update: AppUpdate, context: Context): Uri? {
    if (update.url.isBlank()) return null
    val dir = File(context.cacheDir, "exports").apply { mkdirs() }
    val file = File(dir, "update-${update.code}.apk")
    val part = File(dir, "update-${update.code}.apk.part")
    return try {
        val conn = (URL(update.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
        }
        try {
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
        } finally {
            conn.disconnect()
        }
        // The finished file replaces any earlier copy only once the whole APK has arrived.
        file.delete()
        if (!part.renameTo(file)) return null
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    } catch (e: Exception) {
        part.delete()
        null
    }
}
