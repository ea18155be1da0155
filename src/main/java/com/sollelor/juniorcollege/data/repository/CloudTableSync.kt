/*
 * The one push/pull routine behind every sync step: it moves the rows of a local Room table to the
 * cloud table of the same name and back. A row is pushed when its content differs from what was
 * last exchanged with the cloud (a fingerprint per row, kept in a small bookkeeping table inside
 * the same database), so no clock has to agree between phones. Rows the cloud changed since the
 * last pull (by the cloud's own `updated_at`) are pulled and written in place, found locally by
 * their remoteId or by the table's natural key. Columns travel under snake_case names; columns
 * that hold the local id of another synced row travel as that row's remote id.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.sollelor.juniorcollege.data.local.AppDatabase
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Local id ↔ remote id of the rows of one synced table, for translating references. */
class SyncMaps(pairs: List<Pair<Long, String?>>) {
    private val toRemote: Map<Long, String> =
        pairs.mapNotNull { (id, remote) -> remote?.let { id to it } }.toMap()
    private val toLocal: Map<String, Long> = toRemote.entries.associate { (k, v) -> v to k }

    /** The remote id of local row [id], or null when it has none (or [id] is null). */
    fun remoteOf(id: Long?): String? = id?.let { toRemote[it] }

    /** The local id of the row with remote id [remote], or null when this phone has no such row. */
    fun localOf(remote: String?): Long? = remote?.let { toLocal[it] }
}

/**
 * How one table syncs: its [table] name (the same locally and in the cloud), the columns that
 * reference other synced rows ([refs]: column → that table's maps), the natural key used to find
 * row across phones when remote ids do not ([match]; by default the primary key unless it is a
 * local number), and columns that never leave the phone
 * ([localOnly]).
 */
internal class TableSpec(
    val table: String,
    val refs: Map<String, SyncMaps> = emptyMap(),
    val match: List<String> = emptyList(),
    val localOnly: Set<String> = emptySet(),
)

/** Rows sent and received by one pass over a table. */
internal data class Moved(val pushed: Int, val pulled: Int)

/** Pushes and pulls the rows of the tables described by [TableSpec]s through [api]. */
internal class CloudTableSync(private val database: AppDatabase, private val api: CloudApi) {

    private class Column(val name: String, val type: String, val notNull: Boolean, val pk: Int)

    private class Shape(val columns: List<Column>) {
        val names = columns.map { it.name }
        val keys = columns.filter { it.pk > 0 }.sortedBy { it.pk }.map { it.name }
        val hasRemoteId = "remoteId" in names

        /** An INTEGER `id` primary key is this phone's own number and never leaves it. */
        val localId = keys.singleOrNull()?.takeIf { k -> k == "id" && columns.first { it.name == k }.type.uppercase() == "INTEGER" }
    }

    private val db: SupportSQLiteDatabase get() = database.openHelper.writableDatabase
    private val shapes = ConcurrentHashMap<String, Shape>()
    private val lock = Mutex()

    /**
     * Pushes the changed rows of [spec]'s table, then pulls the rows the cloud changed. One table
     * pass runs at a time, so a row is never sent twice as new.
     */
    suspend fun sync(spec: TableSpec): Moved = lock.withLock {
        withContext(Dispatchers.IO) {
            ensureStateTables()
            val pushed = push(spec)
            val pulled = pull(spec)
            Moved(pushed, pulled)
        }
    }

    // ── Push ────────────────────────────────────────────────────────────────

    private suspend fun push(spec: TableSpec): Int {
        val shape = shape(spec.table)
        val known = stateOf(spec.table)
        val changed = rows(spec.table, null, emptyArray())
            .map { it to fingerprint(shape, spec, it) }
            .filter { (row, print) -> known[keyOf(shape, row)] != print }
        if (changed.isEmpty()) return 0
        val natural = naturalKey(shape, spec)
        val onConflict = if (shape.hasRemoteId) "id" else wireName(natural.single())
        // Rows that are new to the cloud merge into a cloud row of the same natural key, so two
        // phones that made the same row (a class "XI", a login) end up with one.
        val (named, fresh) = changed.partition { !shape.hasRemoteId || it.first["remoteId"] != null }
        val freshConflict = natural.singleOrNull()?.let { wireName(it) } ?: "id"
        for ((batch, conflict) in named.chunked(200).map { it to onConflict } + fresh.chunked(200).map { it to freshConflict }) {
            val stored = api.upsert(spec.table, batch.map { (row, _) -> wire(shape, spec, row) }, conflict)
            database.runInTransaction {
                batch.forEachIndexed { i, (row, print) ->
                    val remote = stored.getOrNull(i)?.optString("id")
                    if (shape.hasRemoteId && !remote.isNullOrEmpty() && row["remoteId"] != remote) {
                        db.update(spec.table, SQLiteDatabase.CONFLICT_NONE, ContentValues().apply { put("remoteId", remote) },
                            "rowid = ?", arrayOf(row[ROWID]))
                    }
                    remember(spec.table, keyOf(shape, row), print)
                }
            }
        }
        return changed.size
    }

    /** The row as the cloud stores it. */
    private fun wire(shape: Shape, spec: TableSpec, row: Map<String, Any?>): JSONObject {
        val out = JSONObject()
        for (c in shape.names) {
            if (c == "remoteId" || c == shape.localId || c in spec.localOnly) continue
            val v = row[c]
            val refs = spec.refs[c]
            out.put(wireName(c), (if (refs != null) refs.remoteOf(v as Long?) else v) ?: JSONObject.NULL)
        }
        if (shape.hasRemoteId) row["remoteId"]?.let { out.put("id", it) }
        return out
    }

    // ── Pull ────────────────────────────────────────────────────────────────

    private suspend fun pull(spec: TableSpec): Int {
        val shape = shape(spec.table)
        val since = pulledUntil(spec.table)
        val rows = api.changedSince(spec.table, since)
        var mark = since
        var blocked = false
        var written = 0
        database.runInTransaction {
            for (r in rows) {
                val values = local(shape, spec, r)
                if (values == null) {
                    // A row naming a row this phone does not have yet waits for a later pull.
                    blocked = true
                    continue
                }
                if (write(shape, spec, values)) written++
                if (!blocked) mark = maxOf(mark, r.optLong("updated_at", mark))
            }
            setPulledUntil(spec.table, mark)
        }
        return written
    }

    /** The cloud row as local column values; null when a reference cannot be resolved. */
    private fun local(shape: Shape, spec: TableSpec, r: JSONObject): ContentValues? {
        val values = ContentValues()
        for (col in shape.columns) {
            val c = col.name
            if (c == "remoteId" || c == shape.localId || c in spec.localOnly) continue
            val w = wireName(c)
            if (!r.has(w)) {
                // A row written by another kind of client may lack columns; a new local row still
                // needs its required ones.
                when {
                    c == "updatedAt" -> values.put(c, r.optLong("updated_at"))
                    col.notNull && col.pk == 0 -> putEmpty(values, col)
                }
                if (values.containsKey(c)) values.put(FILLED + c, 1L)
                continue
            }
            val raw = r.opt(w).takeIf { it != JSONObject.NULL }
            val refs = spec.refs[c]
            if (refs != null) {
                val id = refs.localOf(raw?.toString())
                if (raw != null && id == null) return null
                when {
                    id != null -> values.put(c, id)
                    col.notNull -> values.put(c, 0L)
                    else -> values.putNull(c)
                }
                continue
            }
            when (raw) {
                null -> if (col.notNull) putEmpty(values, col) else values.putNull(c)
                is Boolean -> values.put(c, if (raw) 1L else 0L)
                is Number -> when (col.type.uppercase()) {
                    "INTEGER" -> values.put(c, raw.toLong())
                    "REAL" -> values.put(c, raw.toDouble())
                    else -> values.put(c, raw.toString())
                }
                else -> values.put(c, raw.toString())
            }
        }
        if (shape.hasRemoteId) values.put("remoteId", r.optString("id"))
        return values
    }

    /** Puts the empty value of [col]'s type: 0 for numbers, "" for text. */
    private fun putEmpty(values: ContentValues, col: Column) = when (col.type.uppercase()) {
        "INTEGER" -> values.put(col.name, 0L)
        "REAL" -> values.put(col.name, 0.0)
        else -> values.put(col.name, "")
    }

    /** Writes one pulled row over its local copy (or as a new row); true when something changed. */
    private fun write(shape: Shape, spec: TableSpec, pulled: ContentValues): Boolean {
        val filled = pulled.keySet().filter { it.startsWith(FILLED) }.map { it.removePrefix(FILLED) }
        filled.forEach { pulled.remove(FILLED + it) }
        val existing = findLocal(shape, spec, pulled)
        val values = if (existing == null) pulled else ContentValues(pulled).apply { filled.forEach { remove(it) } }
        if (existing == null) {
            val rowid = db.insert(spec.table, SQLiteDatabase.CONFLICT_IGNORE, values)
            if (rowid == -1L) return false
            val row = rows(spec.table, "rowid = ?", arrayOf(rowid)).single()
            remember(spec.table, keyOf(shape, row), fingerprint(shape, spec, row))
            return true
        }
        val key = keyOf(shape, existing)
        // A local change not yet pushed wins; it goes to the cloud on the next sync.
        val before = fingerprint(shape, spec, existing)
        val known = printOf(spec.table, key)
        if (known != null && known != before) return false
        val same = values.keySet().all { k -> existing[k]?.toString() == values.get(k)?.let { normal(it) } }
        if (!same) {
            db.update(spec.table, SQLiteDatabase.CONFLICT_IGNORE, values, "rowid = ?", arrayOf(existing[ROWID]))
        }
        val row = rows(spec.table, "rowid = ?", arrayOf(existing[ROWID])).single()
        remember(spec.table, keyOf(shape, row), fingerprint(shape, spec, row))
        return !same
    }

    private fun normal(v: Any): String = when (v) {
        is Int -> v.toLong().toString()
        else -> v.toString()
    }

    /** The columns naming a row across phones besides its remote id. */
    private fun naturalKey(shape: Shape, spec: TableSpec): List<String> =
        spec.match.ifEmpty { if (shape.localId == null) shape.keys else emptyList() }

    /** The local row with the pulled row's remoteId, else the one with its natural key. */
    private fun findLocal(shape: Shape, spec: TableSpec, values: ContentValues): Map<String, Any?>? {
        if (shape.hasRemoteId) {
            rows(spec.table, "remoteId = ?", arrayOf(values.getAsString("remoteId"))).firstOrNull()?.let { return it }
        }
        val keys = naturalKey(shape, spec)
        if (keys.isEmpty() || keys.any { values.get(it) == null }) return null
        // A primary key names the same row on every phone; a name only while the row has no
        // remote id of its own.
        val where = keys.joinToString(" AND ") { "`$it` = ?" } +
            if (shape.hasRemoteId && keys != shape.keys) " AND remoteId IS NULL" else ""
        return rows(spec.table, where, keys.map { values.get(it) }.toTypedArray()).firstOrNull()
    }

    // ── Rows, shapes and bookkeeping ────────────────────────────────────────

    private fun shape(table: String): Shape = shapes.getOrPut(table) {
        val cols = mutableListOf<Column>()
        db.query("PRAGMA table_info(`$table`)").use { c ->
            while (c.moveToNext()) {
                cols += Column(c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("type")),
                    c.getInt(c.getColumnIndexOrThrow("notnull")) == 1, c.getInt(c.getColumnIndexOrThrow("pk")))
            }
        }
        require(cols.isNotEmpty()) { "No local table $table" }
        Shape(cols)
    }

    private fun rows(table: String, where: String?, args: Array<Any?>): List<Map<String, Any?>> {
        val sql = "SELECT rowid AS $ROWID, * FROM `$table`" + (where?.let { " WHERE $it" } ?: "")
        return db.query(sql, args).use { c ->
            val out = ArrayList<Map<String, Any?>>()
            while (c.moveToNext()) {
                out += (0 until c.columnCount).associate { i ->
                    c.getColumnName(i) to when (c.getType(i)) {
                        Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                        Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                        Cursor.FIELD_TYPE_STRING -> c.getString(i)
                        else -> null
                    }
                }
            }
            out
        }
    }

    private fun keyOf(shape: Shape, row: Map<String, Any?>): String = shape.keys.joinToString("|") { row[it].toString() }

    /** What the row holds, apart from its remoteId and the columns that stay on the phone. */
    private fun fingerprint(shape: Shape, spec: TableSpec, row: Map<String, Any?>): String {
        val text = shape.names.filter { it != "remoteId" && it !in spec.localOnly }
            .joinToString("\u0001") { "$it=${row[it]}" }
        return MessageDigest.getInstance("SHA-1").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun ensureStateTables() {
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_row_state (tbl TEXT NOT NULL, k TEXT NOT NULL, print TEXT NOT NULL, PRIMARY KEY (tbl, k))")
        db.execSQL("CREATE TABLE IF NOT EXISTS sync_pull_marks (tbl TEXT NOT NULL PRIMARY KEY, since INTEGER NOT NULL)")
    }

    private fun stateOf(table: String): Map<String, String> =
        db.query("SELECT k, print FROM sync_row_state WHERE tbl = ?", arrayOf(table)).use { c ->
            buildMap { while (c.moveToNext()) put(c.getString(0), c.getString(1)) }
        }

    private fun printOf(table: String, key: String): String? =
        db.query("SELECT print FROM sync_row_state WHERE tbl = ? AND k = ?", arrayOf(table, key)).use { c ->
            if (c.moveToFirst()) c.getString(0) else null
        }

    private fun remember(table: String, key: String, print: String) {
        db.execSQL("INSERT OR REPLACE INTO sync_row_state (tbl, k, print) VALUES (?, ?, ?)", arrayOf(table, key, print))
    }

    private fun pulledUntil(table: String): Long =
        db.query("SELECT since FROM sync_pull_marks WHERE tbl = ?", arrayOf(table)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else 0L
        }

    private fun setPulledUntil(table: String, since: Long) {
        db.execSQL("INSERT OR REPLACE INTO sync_pull_marks (tbl, since) VALUES (?, ?)", arrayOf(table, since))
    }

    companion object {
        private const val ROWID = "sync_rowid"

        /** Marks, among pulled values, a column the cloud row lacked (filled only for a new row). */
        private const val FILLED = "\u0000filled:"

        /** The cloud's name for local column [column]: snake_case; `updatedAt` becomes `local_updated_at`, since the cloud stamps its own `updated_at`. */
        fun wireName(column: String): String {
            val snake = column.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
            return if (snake == "updated_at" || snake == "id") "local_$snake" else snake
        }
    }
}
