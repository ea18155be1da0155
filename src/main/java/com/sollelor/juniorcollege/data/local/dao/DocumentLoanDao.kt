/*
 * Gives Room access to document_loans: per-student and full lists as Flows that re-emit when the
 * table changes, and lookup by remoteId. Its upsert inserts or replaces by primary key, so rows
 * can be written without an existence check first.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface DocumentLoanDao {
    @Query("SELECT * FROM document_loans WHERE studentId = :studentId")
    fun observeForStudent(studentId: Long): Flow<List<DocumentLoanEntity>>

    @Query("SELECT * FROM document_loans")
    fun observeAll(): Flow<List<DocumentLoanEntity>>

    @Query("SELECT * FROM document_loans WHERE remoteId = :remoteId LIMIT 1")
    suspend fun find(remoteId: String): DocumentLoanEntity?

    @Upsert
    suspend fun upsert(loan: DocumentLoanEntity)

    /** Writes several loans in one transaction; an empty list writes nothing. */
    @Upsert
    suspend fun upsert(loans: List<DocumentLoanEntity>)

    // Sync mirror: every row.
    @Query("SELECT * FROM document_loans")
    suspend fun allForSync(): List<DocumentLoanEntity>
}
