/*
 * What became of one passed-out student: passing year, board result, next course and
 * institution, city, phone and notes. One row per student.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The alumni record of one former student. */
@Entity(tableName = "alumni")
data class AlumniEntity(
    @PrimaryKey val studentId: Long,
    /** Overrides the passing year worked out from the records, e.g. "2024-25"; blank when none. */
    val passingYear: String = "",
    /** Board result as typed when no Board Results row exists. */
    val boardResult: String = "",
    val nextInstitution: String = "",
    val nextCourse: String = "",
    val city: String = "",
    val phone: String = "",
    val notes: String = "",
    val updatedAtMillis: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
