/*
 * Defines the Room table of each student's admission documents checklist: which originals and
 * copies the college holds, and which document the student has taken for personal use.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A student's documents checklist; one row per student. */
@Entity(tableName = "student_documents", indices = [Index(value = ["studentId"], unique = true)])
data class StudentDocumentsEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val studentId: Long,
    // Originals held by the college.
    val tenthCertificate: Boolean = false,
    val conductCertificate: Boolean = false,
    val migrationCertificate: Boolean = false,
    /** School leaving certificate. */
    val slc: Boolean = false,
    // Copies held by the college.
    val aadhaarCopy: Boolean = false,
    val casteCertificateCopy: Boolean = false,
    val residenceCertificateCopy: Boolean = false,
    val incomeCertificateCopy: Boolean = false,
    val bankPassbookCopy: Boolean = false,
    /** Document taken for personal use (free text), blank when none. */
    val docTaken: String = "",
    val takenDate: String = "",
    val givenBy: String = "",
    val expectedReturnDate: String = "",
    /** Epoch millis of the last change. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Cross-device id. */
    val remoteId: String? = null,
)
