/*
 * Records audit entries and reads them back in three ways: a newest-first feed, the latest time
 * each entity saw a delete, archive, lock or payment undo, and an upload backlog. A null remoteId
 * marks an entry that has not been uploaded yet. Uploading is expected to read the unlinked rows,
 * send them, and then call setRemoteId for each one.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.sollelor.juniorcollege.data.local.entity.AuditLogEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface AuditLogDao {
    @Insert
    suspend fun insert(entry: AuditLogEntity)

    @Insert
    suspend fun insertAll(entries: List<AuditLogEntity>)

    /**
     * Rows that share an occurredAt come out with the higher id first, so the order stays stable
     * between emissions.
     */
    @Query("SELECT * FROM audit_log ORDER BY occurredAt DESC, id DESC")
    fun observeRecent(): Flow<List<AuditLogEntity>>

    /**
     * Each key joins type, id and action with colons, so 'student', 42 and 'STUDENT_DELETED' give
     * 'student:42:STUDENT_DELETED'. It is paired with the newest occurredAt for that triple.
     */
    @Query("""
        SELECT entityType || ':' || entityId || ':' || action AS k,
               MAX(occurredAt) AS lastSeen
        FROM audit_log
        WHERE action IN (
            'STUDENT_DELETED','STUDENT_ARCHIVED',
            'STAFF_DELETED','STAFF_ARCHIVED',
            'SUBJECT_DELETED',
            'EXAM_DELETED','EXAM_LOCKED',
            'BATCH_DELETED',
            'FEE_PAYMENT_UNDONE'
        )
        GROUP BY entityType, entityId, action
    """)
    fun observeLastSeen(): Flow<List<AuditLogKeySeen>>

    // ---- Remote sync ----

    // Only these entity types and actions are counted for upload.
    @Query("""
        SELECT COUNT(*) FROM audit_log
        WHERE remoteId IS NULL AND entityType IN ('student','staff','settings') AND action IN (
            'STUDENT_CREATED','STUDENT_UPDATED','STUDENT_DELETED','STUDENT_ARCHIVED','STUDENT_RESTORED',
            'BATCH_JOINED','BATCH_LEFT','BATCH_DELETED',
            'STAFF_CREATED','STAFF_UPDATED','STAFF_DELETED','STAFF_ARCHIVED','STAFF_RESTORED',
            'FEE_STATUS_OVERRIDDEN','FEE_EXEMPTED',
            'LOGIN_SUCCESS','LOGIN_SUCCESS_SECURE','LOGIN_FAILED','PIN_CHANGED',
            'SETTINGS_CHANGED')
    """)
    suspend fun notUploaded(): Int

    @Query("SELECT remoteId FROM audit_log WHERE remoteId IS NOT NULL")
    suspend fun allRemoteIds(): List<String>

    @Query("SELECT * FROM audit_log WHERE remoteId = :remoteId LIMIT 1")
    suspend fun findByRemoteId(remoteId: String): AuditLogEntity?

    @Query("SELECT * FROM audit_log WHERE remoteId IS NULL ORDER BY id")
    suspend fun getAllForSync(): List<AuditLogEntity>

    /**
     * Once the remoteId is set, the row leaves both the notUploaded count and getAllForSync.
     * getAllForSync returns every unlinked row in ascending id, with no type or action filter.
     */
    @Query("UPDATE audit_log SET remoteId = :remoteId WHERE id = :id")
    suspend fun setRemoteId(id: Long, remoteId: String)

    /**
     * Counts every row by that actor whose action matches the LIKE pattern (e.g. "Attendance%"),
     * whether or not it is linked.
     */
    @Query("SELECT COUNT(*) FROM audit_log WHERE actor = :actor AND action LIKE :action")
    suspend fun countBy(actor: String, action: String): Int
}

/** One row of [AuditLogDao.observeLastSeen]: the "type:id:action" key and its newest time. */
data class AuditLogKeySeen(val k: String, val lastSeen: Long)
