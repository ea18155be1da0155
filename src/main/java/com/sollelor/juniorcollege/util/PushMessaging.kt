/*
 * Keeps the Firebase Cloud Messaging setup and device registration in one SharedPreferences file,
 * and shows staff-message notifications without showing any twice. Config JSON is saved by
 * setConfig or refreshConfig and parsed by optionsFrom; ensureStarted uses it to start Firebase,
 * and token() then supplies the token that register sends to the server. register also records
 * when the device was first registered. notifyMissed uses that time to skip messages that push
 * should already have delivered, and show records each message id so it is displayed only once.
 * afterSync runs these steps in order, and onSignOut undoes the registration.
 */
package com.sollelor.juniorcollege.util

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.sollelor.juniorcollege.MainActivity
import com.sollelor.juniorcollege.R
import com.sollelor.juniorcollege.SollelorApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.max

/**
 * FCM client glue. Everything here is defensive — any failure (no Play
 * Services, no config yet, no network) silently no-ops, so the feature can
 * never crash or block the app.
 *
 * The FirebaseOptions are built at runtime from the google-services.json
 * config fetched during sync (SyncRepository.appConfig("firebase")). Flow:
 *   savedConfig → ensureStarted → token → server registers the token.
 */
object PushMessaging {

    /**
     * One preferences file holds the config, the day it was fetched, the registration stamp and
     * the first registration time.
     */
    private const val PREFS = "sollelor_push"

    /**
     * Going through applicationContext means any Context, including an Activity, reaches the same
     * file.
     */
    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun savedConfig(context: Context): String? = prefs(context).getString("config", null)

    fun setConfig(context: Context, configJson: String) {
        // Locale.US keeps the digits stable, because refreshConfig compares this day string with
        // one it formats the same way.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        prefs(context).edit()
            .putString("config", configJson)
            .putString("config_day", today)   // we just fetched it "today" — don't
            .apply()                          //  immediately re-fetch in this session
    }

    /** Extract this app's FirebaseOptions (matched by package name) from the JSON. */
    fun optionsFrom(configJson: String, packageName: String): FirebaseOptions? = runCatching {
        // Any missing required field makes a get call throw, and runCatching turns that into a
        // null result.
        val root = JSONObject(configJson)
        val project = root.getJSONObject("project_info")
        val clients = root.getJSONArray("client")
        var pick: JSONObject? = null
        for (i in 0 until clients.length()) {
            val c = clients.getJSONObject(i)
            val pkg = c.optJSONObject("client_info")
                ?.optJSONObject("android_client_info")?.optString("package_name")
            // The loop does not break, so if several clients list the package, the last one wins.
            if (pkg == packageName) pick = c
        }
        val c = pick ?: return null
        FirebaseOptions.Builder()
            .setApplicationId(c.getJSONObject("client_info").getString("mobilesdk_app_id"))
            .setApiKey(c.getJSONArray("api_key").getJSONObject(0).getString("current_key"))
            .setProjectId(project.getString("project_id"))
            .setGcmSenderId(project.getString("project_number"))
            .build()
    }.getOrNull()

    /** All package names the config authorizes. */
    fun packagesIn(configJson: String): List<String> = runCatching {
        // Malformed JSON or a missing "client" array gives an empty list instead of an exception.
        val clients = JSONObject(configJson).getJSONArray("client")
        (0 until clients.length()).mapNotNull {
            clients.getJSONObject(it).optJSONObject("client_info")
                ?.optJSONObject("android_client_info")?.optString("package_name")
        }
    }.getOrDefault(emptyList())

    /** Initialise the default FirebaseApp if we have config and aren't yet. */
    fun ensureStarted(context: Context): Boolean = runCatching {
        // Any FirebaseApp that already exists counts as started, so a config saved later has no
        // effect until the process restarts.
        if (FirebaseApp.getApps(context).isNotEmpty()) return true
        val cfg = savedConfig(context) ?: return false
        val options = optionsFrom(cfg, context.packageName) ?: return false
        FirebaseApp.initializeApp(context.applicationContext, options)
        true
    }.getOrDefault(false)

    /** Current FCM token, or null if unavailable (no Play Services, offline, …). */
    suspend fun token(): String? = suspendCancellableCoroutine { cont ->
        runCatching {
            // The isActive checks stop a resume after cancellation. If getInstance throws, for
            // example because no FirebaseApp exists, onFailure resumes with null.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                if (cont.isActive) cont.resume(if (t.isSuccessful) t.result else null)
            }
        }.onFailure { if (cont.isActive) cont.resume(null) }
    }

    // ── Orchestration ───────────────────────────────────────────────────────

    /** Refresh the config, register the device and surface missed messages;
     *  each step is best-effort and a failure doesn't stop the next one. */
    suspend fun afterSync(app: SollelorApp) {
        // The order matters: the fresh config lets register start Firebase, and register may set
        // registered_since before notifyMissed reads it.
        runCatching { refreshConfig(app) }
        runCatching { register(app) }
        runCatching { notifyMissed(app) }
    }

    /** Once a day (or whenever uncached): fetch the FCM config from the server
     *  and remember it on-device so we can start Firebase in this and later
     *  sessions. */
    suspend fun refreshConfig(app: SollelorApp) {
        val p = prefs(app)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Already fetched for today AND we actually have a config to run with?
        if (p.getString("config_day", null) == today && savedConfig(app) != null) return
        // If the server returns nothing, the old config and day stay unchanged, and the next call
        // tries again.
        val cfg = app.syncRepository.appConfig("firebase") ?: return
        p.edit().putString("config", cfg).putString("config_day", today).apply()
    }

    /** Register the device token with the server once per token, username and
     *  day (or always when forced). No-op until the config has landed locally. */
    suspend fun register(app: SollelorApp, force: Boolean = false) {
        val uid = app.sessionManager.userId.first() ?: return
        val user = app.database.userDao().findById(uid) ?: return
        // Returns before any network call if there is no user or no config.
        if (!ensureStarted(app)) return
        val token = token() ?: return
        val p = prefs(app)
        // Re-register once per token, username and calendar day.
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // For example, "tok|user1|" plus today's date string. A new token, a different username or
        // a new day each produces a different stamp and triggers registration.
        val stamp = "$token|${user.username}|$day"
        // force skips only this stamp check, so the user, Firebase and token checks still apply.
        if (!force && p.getString("registered", null) == stamp) return
        val ok = app.syncRepository.registerPushDevice(token, user.username)
        if (ok) {
            // "Registered" only counts from the first successful registration;
            // notifyMissed uses this floor to decide which pushes were delivered.
            val earliest = p.getLong("registered_since", 0L)
            p.edit().putString("registered", stamp)
                .putLong("registered_since",
                    if (earliest > 0) earliest else System.currentTimeMillis())
                .apply()
        }
    }

    /** Whether THIS device has a push registration on file. */
    fun isRegistered(context: Context): Boolean =
        prefs(context).getString("registered", null) != null

    /** On sign-out: clear the local registration marker, ask the server to
     *  forget this token and delete the FCM token. Best-effort — failures are
     *  swallowed; the local marker is cleared first so a fresh register runs
     *  on next login. */
    suspend fun onSignOut(context: Context) {
        val p = prefs(context)
        if (p.getString("registered", null) == null) return  // nothing to undo
        p.edit().remove("registered").remove("registered_since").apply()
        // If the context is not a SollelorApp, only the local markers are cleared and the server is
        // not told.
        val app = context.applicationContext as? SollelorApp ?: return
        if (!ensureStarted(context)) return
        val token = token() ?: return
        app.syncRepository.forgetPushDevice(token)
        // The FCM token is deleted only after the server has been asked to forget it, while the
        // token is still known.
        runCatching { FirebaseMessaging.getInstance().deleteToken() }
    }

    // ── Rendering ────────────────────────────────────────────────────────────

    /** Show + remember once (dedup via a "msg:<id>" marker in the
     *  sollelor_alerts seen-set, which keeps the last 300 markers). */
    fun show(
        context: Context,
        id: String,
        title: String,
        body: String,
        sentBy: String,
    ) {
        val seenPrefs = context.getSharedPreferences("sollelor_alerts", Context.MODE_PRIVATE)
        val key = "msg:$id"
        // The marker is stored before the permission check, so a message hidden for lack of
        // notification permission is not shown on a later call either.
        val seen = seenPrefs.getStringSet("seen", emptySet()) ?: emptySet()
        if (key in seen) return
        // The set keeps no order, so the markers' order is kept beside it and the oldest go first
        // (markers stored before the order was kept count as the oldest).
        val order = seenPrefs.getString("seen_order", "").orEmpty().split('\n').filter { it in seen }
        val kept = ((seen - order.toSet()).toList() + order + key).takeLast(300)
        seenPrefs.edit()
            .putStringSet("seen", kept.toSet())
            .putString("seen_order", kept.joinToString("\n"))
            .apply()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) return

        // Every notification uses the same request code with FLAG_UPDATE_CURRENT, so all of them
        // share one PendingIntent that opens the staff_messages route in a fresh task.
        val intent = PendingIntent.getActivity(
            context, 4420,
            Intent(context, MainActivity::class.java)
                .putExtra("open_route", "staff_messages")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, "staff_messages")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title.ifBlank {
                "Message from ${sentBy.ifBlank { "the office" }}"
            })
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText(body + if (sentBy.isNotBlank() && title.isNotBlank()) "\n— $sentBy" else ""))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(intent)
            .build()
        // Using the message id as the notification tag gives each message its own notification.
        runCatching { NotificationManagerCompat.from(context).notify(id, 0, n) }
    }

    /** After sync-pull: surface broadcasts this user missed while offline.
     *  Bounded by a 48-hour window AND by login time. */
    suspend fun notifyMissed(app: SollelorApp) {
        val uid = app.sessionManager.userId.first() ?: return
        val me = app.database.userDao().findById(uid) ?: return
        // 48 h is 172,800,000 ms before now.
        val since = System.currentTimeMillis() - 48L * 60 * 60_000
        // Catch-up only reaches back one day before this login.
        val loginFloor = app.sessionManager.loginAt.first()
            .takeIf { it in 1 until Long.MAX_VALUE }?.minus(24L * 60 * 60_000) ?: 0L
        val floor = max(since, loginFloor)
        // Received push is itself "seen in the app" — but ONLY for messages
        // created after this device's first registration.
        val registeredSince = prefs(app).getLong("registered_since", 0L)

        val dao = app.staffCommsDao
        // Messages whose sender matches this user's fullName, ignoring case, are the user's own
        // and are never shown.
        dao.messagesSince(floor)
            .filter { !it.sentBy.equals(me.fullName, ignoreCase = true) }
            .filter {
                // With registeredSince = 1000, a "sent" message created at 2000 is skipped as
                // already pushed, while one created at 500 is shown. registeredSince = 0 matches
                // no range, so every message is shown.
                !(it.pushStatus == "sent" &&
                    registeredSince in 1L..<it.createdAt)
            }
            .forEach { show(app, it.uid, it.title, it.body, it.sentBy) }
    }
}
