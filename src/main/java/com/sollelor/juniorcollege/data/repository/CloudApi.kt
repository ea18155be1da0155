/*
 * The HTTP side of the cloud (a hosted REST database with password sign-in): reads and upserts
 * table rows, calls the RPCs, and signs in or signs up logins, at the URL and with the key that
 * SupabaseConfig reads from the settings. SyncRepository and AuthRepository speak to the cloud
 * through this class; it knows the wire format and nothing of the app's tables.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.util.SupabaseConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** A cloud answer other than 2xx: its HTTP [status] and the message it carried. */
class CloudException(val status: Int, message: String) : Exception(message)

/** Calls the cloud's REST, RPC and sign-in endpoints. */
class CloudApi {

    /** One HTTP answer: [status] code and the raw [body] text. */
    class Response(val status: Int, val body: String) {
        /** Whether the status is 2xx. */
        val ok: Boolean get() = status in 200..299

        /** The body as a JSON object (empty when it is not one). */
        fun json(): JSONObject = runCatching { JSONObject(body) }.getOrDefault(JSONObject())

        /** The error text the cloud gave: `error_description`, `message`, or the status. */
        fun errorText(): String = json().let {
            it.optString("error_description").ifEmpty { it.optString("message") }.ifEmpty { "HTTP $status" }
        }
    }

    /**
     * Rows of [table] matching [filters] (column → PostgREST expression such as `"gt.1700000000000"`
     * or `"eq.abc"`), in [order] (`"updated_at.asc"`) when given.
     */
    suspend fun select(table: String, filters: Map<String, String> = emptyMap(), order: String? = null): List<JSONObject> {
        val query = (filters + listOfNotNull(order?.let { "order" to it })).entries
            .joinToString("&") { "${enc(it.key)}=${enc(it.value)}" }
        val r = call("GET", "/rest/v1/${enc(table)}" + if (query.isEmpty()) "" else "?$query")
        return objects(JSONArray(check(r).body))
    }

    /** Rows of [table] written in the cloud after [millis] (the cloud's `updated_at`), oldest first. */
    suspend fun changedSince(table: String, millis: Long): List<JSONObject> =
        select(table, mapOf("updated_at" to "gt.$millis"), "updated_at.asc")

    /**
     * Upserts [rows] into [table], matching stored rows on [onConflict] (the remote `id` by
     * default), and returns the stored rows with their `id` and `updated_at`, in the same order.
     */
    suspend fun upsert(table: String, rows: List<JSONObject>, onConflict: String = "id"): List<JSONObject> {
        if (rows.isEmpty()) return emptyList()
        val r = call("POST", "/rest/v1/${enc(table)}?on_conflict=${enc(onConflict)}", JSONArray(rows).toString(),
            "Prefer" to "resolution=merge-duplicates,return=representation")
        return objects(JSONArray(check(r).body))
    }

    /** Calls RPC [name] with [args] and returns its JSON value (String, Boolean, Number…, or null). */
    suspend fun rpc(name: String, args: JSONObject = JSONObject()): Any? {
        val r = check(call("POST", "/rest/v1/rpc/${enc(name)}", args.toString()))
        if (r.body.isBlank()) return null
        return JSONTokener(r.body).nextValue().takeIf { it != JSONObject.NULL }
    }

    /** Password sign-in; the caller reads the outcome from the status and [Response.json]. */
    suspend fun signIn(username: String, password: String): Response =
        call("POST", "/auth/v1/token?grant_type=password",
            JSONObject().put("username", username).put("password", password).toString())

    /** Creates a login with [password] and the profile [data]; answers as [signIn] does. */
    suspend fun signUp(username: String, password: String, data: JSONObject = JSONObject()): Response =
        call("POST", "/auth/v1/signup",
            JSONObject().put("username", username).put("password", password).put("data", data).toString())

    private fun check(r: Response): Response = if (r.ok) r else throw CloudException(r.status, r.errorText())

    private fun objects(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** One request with the key headers; network failures are thrown as IOExceptions. */
    private suspend fun call(method: String, path: String, body: String? = null, vararg headers: Pair<String, String>): Response =
        withContext(Dispatchers.IO) {
            val conn = (URL(SupabaseConfig.url.trimEnd('/') + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 10_000
                readTimeout = 15_000
                useCaches = false
                setRequestProperty("apikey", SupabaseConfig.key)
                setRequestProperty("Authorization", "Bearer ${SupabaseConfig.key}")
                setRequestProperty("Accept", "application/json")
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            try {
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = conn.responseCode
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                Response(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
            } finally {
                conn.disconnect()
            }
        }
}
