/*
 * Checks the update manifest (latest.json at META_URL) for a newer build than this one (version
 * code 399) and for a minimum code below which sync is blocked, downloads the new APK and makes the
 * intent that installs it.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UpdateChecker {

    /** Where the update manifest (latest.json) lives: the setting [CloudSettings.UPDATE_META_URL]. */
    val META_URL: String get() = CloudSettings.get(CloudSettings.UPDATE_META_URL,
        "https://updates.example/storage/v1/object/public/student-photos/apk/latest.json")

    suspend fun check(): AppUpdate? = withContext(Dispatchers.IO) {
        try {
            val conn = (URL(META_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                useCaches = false
            }
            val text = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val json = JSONObject(text)

            val remoteVersionCode = json.optInt("code", 0)
            if (remoteVersionCode <= 399) return@withContext null

            AppUpdate(
                remoteVersionCode,
                json.optString("name", remoteVersionCode.toString()),
                json.optString("url", ""),
                json.optString("notes", "")
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * min_code sync-safety value from latest.json, retrying once after a short delay.
     *  - returns the min_code (0 if flag absent or latest.json missing) on success
     *  - returns null when both attempts fail
     */
    suspend fun minCodeForSync(): Int? = withContext(Dispatchers.IO) {
        repeat(2) { attempt ->
            try {
                val conn = (URL(META_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    useCaches = false
                }
                try {
                    val code = conn.responseCode
                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                        return@withContext 0            // file genuinely absent
                    }
                    if (code in 200..299) {
                        val text = conn.inputStream.bufferedReader().use { it.readText() }
                        return@withContext JSONObject(text).optInt("min_code", 0)
                    }
                    // other status → retry, then fall through
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                // timeout / no route — retry once
            }
            if (attempt == 0) delay(1_500)          // brief backoff before retry
        }
        null
    }

    fun blockedByCachedMin(context: Context): Boolean {
        val minCode = context.getSharedPreferences("update_gate", Context.MODE_PRIVATE)
            .getInt("min_code", 0)
        return minCode > 399
    }

    /**
     * Single fetch returning BOTH whether min_code blocks this version and an update
     * (null when already current). The fetched min_code is persisted for
     * [blockedByCachedMin].
     */
    suspend fun gate(context: Context): Pair<Boolean, AppUpdate?> = withContext(Dispatchers.IO) {
        val prefs = context.getSharedPreferences("update_gate", Context.MODE_PRIVATE)
        try {
            val conn = (URL(META_URL).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 10_000
                useCaches = false
            }
            val json = try {
                if (conn.responseCode == HttpURLConnection.HTTP_NOT_FOUND) null
                else JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
            } finally {
                conn.disconnect()
            }

            val minCode = json?.optInt("min_code", 0) ?: 0
            prefs.edit().putInt("min_code", minCode).apply()

            val update = if (json != null) {
                val remote = json.optInt("code", 0)
                AppUpdate(
                    remote,
                    json.optString("name", json.optInt("code", 0).toString()),
                    json.optString("url", ""),
                    json.optString("notes", "")
                ).takeIf { it.code > 399 }
            } else null

            Pair(minCode > 399, update)
        } catch (e: Exception) {
            // Can't reach server → use last persisted min_code
            Pair(blockedByCachedMin(context), null)
        }
    }

    suspend fun download(context: Context, update: AppUpdate): Uri? = withContext(Dispatchers.IO) {
        downloadUpdate(update, context)
    }

    fun installIntent(uri: Uri): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
}
