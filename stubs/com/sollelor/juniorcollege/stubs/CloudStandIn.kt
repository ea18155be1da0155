/*
 * Stands in for the hosted cloud service the app talks to (util/SupabaseConfig, util/UpdateChecker,
 * util/PushMessaging, SyncRepository, AuthRepository): a hosted REST database with password
 * sign-in, RPCs and public file storage. That service lives on the internet and cannot be had here,
 * so this is a small working replacement on 127.0.0.1 (a free port), built on the JDK's HTTP server
 * and org.json. It keeps everything in memory for real: rows per table (upsert by id or another
 * column, rows changed since a time), logins with salted password hashes (wrong password, disabled
 * and refused logins), the RPCs the app calls, and stored files such as the update manifest.
 *
 * Wire protocol (PostgREST/GoTrue style; JSON bodies, `Content-Type: application/json`):
 * - Every request except a public file read carries `apikey: <key>`; otherwise 401
 *   `{"message":"Invalid API key"}`. `Authorization: Bearer <key or access token>` is accepted and
 *   needed only by `GET/PUT /auth/v1/user`.
 * - `GET /rest/v1/<table>?<col>=<op>.<value>&order=<col>.asc|desc&limit=<n>&select=<a,b>`:
 *   200 with a JSON array of rows. Ops: eq, neq, gt, gte, lt, lte, is (null/true/false),
 *   in.(a,b). Values compare as numbers when both sides are numbers, else as text.
 *   `updated_at=gt.<millis>` reads the rows changed since a time.
 * - `POST /rest/v1/<table>[?on_conflict=<col>]` with a row or an array of rows: upsert. A row whose
 *   conflict column (default `id`) matches a stored row is merged into it (given keys overwrite);
 *   any other row is inserted, and gets `id` (a new UUID string) when it has none. Each written row
 *   gets `updated_at` = the server's clock in millis (strictly increasing) and `created_at` on
 *   insert. 201 with the stored rows as a JSON array (empty body with `Prefer: return=minimal`).
 * - `PATCH /rest/v1/<table>?<filters>` with an object: merged into every matching row (stamped as
 *   above); 200 with those rows. `DELETE /rest/v1/<table>?<filters>`: 200 with the removed rows.
 * - `POST /rest/v1/rpc/<name>` with a JSON object, answering one JSON value:
 *   `app_config {"key"}` → the `value` of the `app_config` row with that `key`, or null;
 *   `issue_certificate {"type","student_remote_id","student_name","admission_no","class_name",
 *   "purpose","issued_by"}` → the next register number for that type this year,
 *   "<TYPE>/<year>/<seq 3 digits>", after storing the row in table `certificates`;
 *   `register_push_device {"token","username"}` → true (row upserted in `push_devices` on token);
 *   `forget_push_device {"token"}` → whether a row was removed;
 *   `login_count {}` → the number of logins;
 *   `admin_set_password {"username","password"}` → true, or 404 when there is no such login.
 *   Unknown names: 404.
 * - `POST /auth/v1/token?grant_type=password` with `{"username","password"}` (`email` is accepted
 *   for `username`): 200 `{"access_token","token_type":"bearer","expires_in":3600,"user":{"id",
 *   "username","user_metadata","created_at"}}`; 400 `{"error":"invalid_grant",
 *   "error_description":"Invalid login credentials"}` for an unknown login or a wrong password;
 *   403 `{"error":"user_banned","error_description":"This account has been disabled"}` when the
 *   login is disabled or the `users` table has a row with that `username` and `is_active` false
 *   (or 0);
 *   403 `{"error":"refused","error_description":<message>}` when the login is held with a message.
 * - `POST /auth/v1/signup` with `{"username","password","data":{...}}`: 200 as a sign-in; 422
 *   `{"error":"user_already_exists",...}` or `{"error":"weak_password",...}` for a blank password.
 * - `GET /auth/v1/user` and `PUT /auth/v1/user {"password"}` with `Authorization: Bearer <access
 *   token>`: 200 with the user; 401 for a missing or expired token.
 * - `GET /storage/v1/object/public/<bucket>/<path>`: the stored file with its content type, or 404
 *   `{"message":"Object not found"}`. `POST` or `PUT /storage/v1/object/<bucket>/<path>` (apikey)
 *   stores the request body under that name: 200 `{"Key":"<bucket>/<path>"}`.
 */
package com.sollelor.juniorcollege.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sollelor.juniorcollege.util.CloudSettings
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executors

/** The local cloud server; [start] binds it, [pointAppHere] makes the app's settings name it. */
class CloudStandIn(
    /** The key clients must send in the `apikey` header. */
    val key: String = "local-publishable-key",
) {
    private class Login(
        val id: String,
        val username: String,
        var salt: ByteArray,
        var hash: ByteArray,
        val metadata: JSONObject,
        val createdAt: Long,
        var disabled: Boolean = false,
        var refusal: String? = null,
    )

    private class Session(val username: String, val expiresAt: Long)

    private class StoredFile(val bytes: ByteArray, val contentType: String)

    private val lock = Any()
    private val tables = HashMap<String, MutableList<JSONObject>>()
    private val logins = LinkedHashMap<String, Login>()
    private val sessions = HashMap<String, Session>()
    private val files = HashMap<String, StoredFile>()
    private var lastStamp = 0L
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** `http://127.0.0.1:<port>` once started. */
    lateinit var baseUrl: String
        private set

    /** Binds 127.0.0.1 on a free port and starts serving. */
    fun start(): CloudStandIn {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "cloud-stand-in").apply { isDaemon = true } }
        s.start()
        server = s
        baseUrl = "http://127.0.0.1:${s.address.port}"
        return this
    }

    /** Stops serving. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * Points the app's settings (cloud URL and key, update manifest URL) at this server; the
     * manifest is read from the bucket path the built-in URL names.
     */
    fun pointAppHere(): CloudStandIn {
        System.setProperty(CloudSettings.CLOUD_URL, baseUrl)
        System.setProperty(CloudSettings.CLOUD_KEY, key)
        System.setProperty(CloudSettings.UPDATE_META_URL, "$baseUrl/storage/v1/object/public/$MANIFEST_PATH")
        return this
    }

    /** Removes the settings made by [pointAppHere]. */
    fun unpointApp() {
        System.clearProperty(CloudSettings.CLOUD_URL)
        System.clearProperty(CloudSettings.CLOUD_KEY)
        System.clearProperty(CloudSettings.UPDATE_META_URL)
    }

    /** Adds (or replaces) a login, as an administrator would in the hosted service's console. */
    fun addLogin(username: String, password: String, disabled: Boolean = false, refusal: String? = null) {
        synchronized(lock) {
            val salt = ByteArray(16).also { random.nextBytes(it) }
            logins[norm(username)] = Login(
                UUID.randomUUID().toString(), username.trim(), salt, hashOf(salt, password),
                JSONObject(), now(), disabled, refusal,
            )
        }
    }

    /** Copies of the rows stored in [table]. */
    fun rows(table: String): List<JSONObject> = synchronized(lock) {
        tables[table].orEmpty().map { JSONObject(it.toString()) }
    }

    /** Upserts [row] into [table] exactly as `POST /rest/v1/<table>` does; returns the stored row. */
    fun putRow(table: String, row: JSONObject, onConflict: String = "id"): JSONObject =
        synchronized(lock) { upsert(table, row, onConflict) }

    /** Stores a file as `POST /storage/v1/object/<bucket>/<path>` does ([name] = "bucket/path"). */
    fun putFile(name: String, bytes: ByteArray, contentType: String = "application/json") {
        synchronized(lock) { files[name.trim('/')] = StoredFile(bytes, contentType) }
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json")

    private fun json(status: Int, text: String) = Reply(status, text.toByteArray())

    private fun error(status: Int, message: String) =
        json(status, JSONObject().put("message", message).toString())

    private fun authError(status: Int, code: String, description: String) =
        json(status, JSONObject().put("error", code).put("error_description", description).toString())

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            error(400, e.message ?: e.toString())
        }
        ex.responseHeaders.set("Content-Type", reply.contentType)
        if (reply.body.isEmpty()) {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
            ex.responseBody.use { it.write(reply.body) }
        }
        ex.close()
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val query = parseQuery(ex.requestURI.rawQuery)
        val method = ex.requestMethod.uppercase()
        val body = ex.requestBody.use { it.readBytes() }

        if (method == "GET" && path.startsWith("/storage/v1/object/public/")) {
            val name = decode(path.removePrefix("/storage/v1/object/public/"))
            val file = synchronized(lock) { files[name] } ?: return error(404, "Object not found")
            return Reply(200, file.bytes, file.contentType)
        }
        if (ex.requestHeaders.getFirst("apikey") != key) return error(401, "Invalid API key")

        return synchronized(lock) {
            when {
                path.startsWith("/storage/v1/object/") && (method == "POST" || method == "PUT") -> {
                    val name = decode(path.removePrefix("/storage/v1/object/")).trim('/')
                    val type = ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream"
                    files[name] = StoredFile(body, type)
                    json(200, JSONObject().put("Key", name).toString())
                }
                path.startsWith("/rest/v1/rpc/") && method == "POST" ->
                    rpc(decode(path.removePrefix("/rest/v1/rpc/")), bodyObject(body))
                path.startsWith("/rest/v1/") -> table(method, decode(path.removePrefix("/rest/v1/")), query, body, ex)
                path == "/auth/v1/token" && method == "POST" -> {
                    if (query["grant_type"] != "password") return@synchronized authError(400, "unsupported_grant_type", "Only grant_type=password is served")
                    signIn(bodyObject(body))
                }
                path == "/auth/v1/signup" && method == "POST" -> signUp(bodyObject(body))
                path == "/auth/v1/user" && (method == "GET" || method == "PUT") -> currentUser(method, ex, body)
                else -> error(404, "No route for $method $path")
            }
        }
    }

    // ── Tables ──────────────────────────────────────────────────────────────

    private fun table(method: String, name: String, query: Map<String, String>, body: ByteArray, ex: HttpExchange): Reply {
        if (!name.matches(Regex("[A-Za-z0-9_]+"))) return error(404, "No table $name")
        val filters = query.filterKeys { it !in RESERVED }
        return when (method) {
            "GET" -> {
                var rows = tables[name].orEmpty().filter { matches(it, filters) }
                query["order"]?.let { rows = ordered(rows, it) }
                query["offset"]?.toIntOrNull()?.let { rows = rows.drop(it) }
                query["limit"]?.toIntOrNull()?.let { rows = rows.take(it) }
                val select = query["select"]?.takeIf { it != "*" }?.split(',')?.map { it.trim() }
                json(200, JSONArray(rows.map { project(it, select) }).toString())
            }
            "POST" -> {
                val conflict = query["on_conflict"] ?: "id"
                val stored = when (val v = JSONTokener(String(body)).nextValue()) {
                    is JSONArray -> (0 until v.length()).map { upsert(name, v.getJSONObject(it), conflict) }
                    is JSONObject -> listOf(upsert(name, v, conflict))
                    else -> return error(400, "Expected a row or an array of rows")
                }
                if (ex.requestHeaders.getFirst("Prefer").orEmpty().contains("return=minimal")) Reply(201, ByteArray(0))
                else json(201, JSONArray(stored.map { JSONObject(it.toString()) }).toString())
            }
            "PATCH" -> {
                val change = bodyObject(body)
                val hit = tables[name].orEmpty().filter { matches(it, filters) }
                hit.forEach { row ->
                    change.keys().forEach { k -> row.put(k, change.get(k)) }
                    row.put("updated_at", stamp())
                }
                json(200, JSONArray(hit.map { JSONObject(it.toString()) }).toString())
            }
            "DELETE" -> {
                val all = tables[name] ?: mutableListOf()
                val hit = all.filter { matches(it, filters) }
                all.removeAll(hit.toSet())
                json(200, JSONArray(hit).toString())
            }
            else -> error(405, "Method $method not allowed")
        }
    }

    private fun upsert(table: String, row: JSONObject, conflict: String): JSONObject {
        val all = tables.getOrPut(table) { mutableListOf() }
        val keyValue = row.opt(conflict)?.takeIf { it != JSONObject.NULL }
        val existing = keyValue?.let { v -> all.firstOrNull { text(it.opt(conflict)) == text(v) } }
        val t = stamp()
        return if (existing != null) {
            row.keys().forEach { k -> if (k != "id") existing.put(k, row.get(k)) }
            existing.put("updated_at", t)
        } else {
            val fresh = JSONObject(row.toString())
            if (fresh.opt("id") == null || fresh.opt("id") == JSONObject.NULL) fresh.put("id", UUID.randomUUID().toString())
            if (!fresh.has("created_at")) fresh.put("created_at", t)
            fresh.put("updated_at", t)
            all.add(fresh)
            fresh
        }
    }

    private fun matches(row: JSONObject, filters: Map<String, String>): Boolean = filters.all { (col, expr) ->
        val dot = expr.indexOf('.')
        if (dot < 0) return@all false
        val op = expr.substring(0, dot)
        val arg = expr.substring(dot + 1)
        val v = row.opt(col)?.takeIf { it != JSONObject.NULL }
        when (op) {
            "eq" -> v != null && compare(v, arg) == 0
            "neq" -> v == null || compare(v, arg) != 0
            "gt" -> v != null && compare(v, arg) > 0
            "gte" -> v != null && compare(v, arg) >= 0
            "lt" -> v != null && compare(v, arg) < 0
            "lte" -> v != null && compare(v, arg) <= 0
            "is" -> when (arg) {
                "null" -> v == null
                "true", "false" -> v != null && text(v) == arg
                else -> false
            }
            "in" -> v != null && arg.trim('(', ')').split(',').any { compare(v, it.trim().trim('"')) == 0 }
            else -> throw IllegalArgumentException("Unknown operator $op")
        }
    }

    private fun compare(value: Any, arg: String): Int {
        val a = text(value)
        val x = a.toDoubleOrNull()
        val y = arg.toDoubleOrNull()
        return if (x != null && y != null) x.compareTo(y) else a.compareTo(arg)
    }

    private fun ordered(rows: List<JSONObject>, spec: String): List<JSONObject> {
        val parts = spec.split('.')
        val col = parts[0]
        val cmp = Comparator<JSONObject> { p, q ->
            val a = p.opt(col)?.takeIf { it != JSONObject.NULL }
            val b = q.opt(col)?.takeIf { it != JSONObject.NULL }
            when {
                a == null && b == null -> 0
                a == null -> 1
                b == null -> -1
                else -> compare(a, text(b))
            }
        }
        return if (parts.getOrNull(1) == "desc") rows.sortedWith(cmp.reversed()) else rows.sortedWith(cmp)
    }

    private fun project(row: JSONObject, select: List<String>?): JSONObject {
        if (select == null) return JSONObject(row.toString())
        return JSONObject().also { out -> select.forEach { c -> if (row.has(c)) out.put(c, row.get(c)) } }
    }

    // ── RPCs ────────────────────────────────────────────────────────────────

    private fun rpc(name: String, args: JSONObject): Reply = when (name) {
        "app_config" -> {
            val row = tables["app_config"].orEmpty().firstOrNull { text(it.opt("key")) == args.optString("key") }
            val value = row?.opt("value")?.takeIf { it != JSONObject.NULL }
            json(200, if (value == null) "null" else JSONObject.quote(text(value)))
        }
        "issue_certificate" -> {
            val type = args.optString("type").trim()
            if (type.isEmpty()) error(400, "type is required")
            else {
                val year = Calendar.getInstance().get(Calendar.YEAR)
                val seq = 1 + tables["certificates"].orEmpty()
                    .filter { it.optString("type").equals(type, ignoreCase = true) && it.optInt("year") == year }
                    .maxOfOrNull { it.optInt("seq") }.let { it ?: 0 }
                val number = "${type.uppercase()}/$year/${seq.toString().padStart(3, '0')}"
                val row = JSONObject()
                for (k in listOf("student_remote_id", "student_name", "admission_no", "class_name", "purpose", "issued_by")) {
                    row.put(k, args.opt(k) ?: JSONObject.NULL)
                }
                upsert("certificates", row.put("type", type).put("year", year).put("seq", seq).put("number", number), "id")
                json(200, JSONObject.quote(number))
            }
        }
        "register_push_device" -> {
            val token = args.optString("token")
            if (token.isBlank()) error(400, "token is required")
            else {
                upsert("push_devices", JSONObject().put("token", token).put("username", args.optString("username")), "token")
                json(200, "true")
            }
        }
        "forget_push_device" -> {
            val all = tables["push_devices"] ?: mutableListOf()
            val removed = all.removeAll { it.optString("token") == args.optString("token") }
            json(200, removed.toString())
        }
        "login_count" -> json(200, logins.size.toString())
        "admin_set_password" -> {
            val login = logins[norm(args.optString("username"))]
            val password = args.optString("password")
            when {
                login == null -> error(404, "No login for ${args.optString("username")}")
                password.isBlank() -> error(422, "Password should not be empty")
                else -> {
                    login.salt = ByteArray(16).also { random.nextBytes(it) }
                    login.hash = hashOf(login.salt, password)
                    json(200, "true")
                }
            }
        }
        else -> error(404, "Could not find the function $name")
    }

    // ── Auth ────────────────────────────────────────────────────────────────

    private fun signIn(args: JSONObject): Reply {
        val username = args.optString("username").ifEmpty { args.optString("email") }
        val login = logins[norm(username)]
        if (login == null || !MessageDigest.isEqual(login.hash, hashOf(login.salt, args.optString("password")))) {
            return authError(400, "invalid_grant", "Invalid login credentials")
        }
        val inactiveRow = tables["users"].orEmpty().any {
            norm(it.optString("username")) == norm(login.username) && text(it.opt("is_active")) in setOf("false", "0")
        }
        if (login.disabled || inactiveRow) return authError(403, "user_banned", "This account has been disabled")
        login.refusal?.let { return authError(403, "refused", it) }
        return json(200, session(login).toString())
    }

    private fun signUp(args: JSONObject): Reply {
        val username = args.optString("username").ifEmpty { args.optString("email") }.trim()
        val password = args.optString("password")
        if (username.isEmpty()) return authError(422, "validation_failed", "A username is required")
        if (password.isBlank()) return authError(422, "weak_password", "Password should not be empty")
        if (logins.containsKey(norm(username))) return authError(422, "user_already_exists", "User already registered")
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val login = Login(
            UUID.randomUUID().toString(), username, salt, hashOf(salt, password),
            args.optJSONObject("data") ?: JSONObject(), now(),
        )
        logins[norm(username)] = login
        return json(200, session(login).toString())
    }

    private fun currentUser(method: String, ex: HttpExchange, body: ByteArray): Reply {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val s = token?.let { sessions[it] }?.takeIf { it.expiresAt > now() }
            ?: return authError(401, "bad_jwt", "Missing or expired access token")
        val login = logins[norm(s.username)] ?: return authError(401, "bad_jwt", "The login is gone")
        if (method == "PUT") {
            val password = bodyObject(body).optString("password")
            if (password.isBlank()) return authError(422, "weak_password", "Password should not be empty")
            login.salt = ByteArray(16).also { random.nextBytes(it) }
            login.hash = hashOf(login.salt, password)
        }
        return json(200, userJson(login).toString())
    }

    private fun session(login: Login): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(login.username, now() + 3_600_000)
        return JSONObject()
            .put("access_token", token)
            .put("token_type", "bearer")
            .put("expires_in", 3600)
            .put("user", userJson(login))
    }

    private fun userJson(login: Login) = JSONObject()
        .put("id", login.id)
        .put("username", login.username)
        .put("user_metadata", login.metadata)
        .put("created_at", login.createdAt)

    // ── Helpers ─────────────────────────────────────────────────────────────

    private fun now() = System.currentTimeMillis()

    /** The server clock in millis, strictly increasing over all writes. */
    private fun stamp(): Long {
        lastStamp = maxOf(now(), lastStamp + 1)
        return lastStamp
    }

    private fun norm(username: String) = username.trim().lowercase()

    private fun text(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"
        is Double -> if (v == Math.floor(v) && !v.isInfinite()) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    private fun hashOf(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").run { update(salt); digest(password.toByteArray()) }

    private fun bodyObject(body: ByteArray): JSONObject =
        if (body.isEmpty()) JSONObject() else JSONObject(String(body))

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }

    companion object {
        /** The bucket path of the update manifest, as in the built-in update URL. */
        const val MANIFEST_PATH = "student-photos/apk/latest.json"

        private val RESERVED = setOf("select", "order", "limit", "offset", "on_conflict")
    }
}
