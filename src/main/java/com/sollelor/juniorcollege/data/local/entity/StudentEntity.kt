/*
 * Defines the Room table of students (one row per admitted student, with profile, contact,
 * academic placement and board-exam fields) and maps each student status to its on-screen label.
 * The when has no else, so a new enum constant fails compilation until it is labelled here.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One student. Text fields default to blank; the master ids (year, course, stream, class, batch,
 * section) are null until set. Dates are ISO `yyyy-MM-dd` strings. Soft-deleted rows
 * ([isDeleted]) sit in the recycle bin.
 */
@Entity(
    tableName = "students",
    indices = [Index("admissionNo"), Index("classId"), Index("sectionId"), Index("academicYearId"), Index("courseId")]
)
data class StudentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** College admission number, unique per student in practice. */
    val admissionNo: String = "",
    val rollNo: String = "",
    val studentName: String = "",
    val fatherName: String = "",
    val motherName: String = "",
    /** Date of birth, ISO. */
    val dob: String = "",
    val gender: Gender = Gender.MALE,
    val address: String = "",
    val mobileNo1: String = "",
    val mobileNo2: String = "",
    val whatsappNo: String = "",
    /** Caste category (Gen/SC/ST/OBC). */
    val casteCategory: String = "",
    val penNo: String = "",
    val apaarId: String = "",
    val udiseCode: String = "",
    val boardName: String = "",
    val adn1: String = "",
    val adn2: String = "",
    val adn3: String = "",
    /** Date of admission, ISO. */
    val dateOfJoining: String = "",
    val isHosteller: Boolean = false,
    val hostelRoom: String = "",
    /** Local file or http(s) link of the photo. */
    val photoUri: String? = null,
    val academicYearId: Long? = null,
    val courseId: Long? = null,
    val streamId: Long? = null,
    val classId: Long? = null,
    val batchId: Long? = null,
    val sectionId: Long? = null,
    /** Class name kept with the row for lists that show it without a lookup. */
    val className: String = "",
    val status: StudentStatus = StudentStatus.ACTIVE,
    val registrationNumber: String = "",
    val boardRollNumber: String = "",
    val barcodeNumber: String = "",
    /** Board exam form fill-up done (second year). */
    val formFillupDone: Boolean = false,
    /** In the recycle bin. */
    val isDeleted: Boolean = false,
    /** Epoch millis of the last local change. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Cross-device id. */
    val remoteId: String? = null,
)

/** UI-facing display names for [StudentStatus]. Logic keeps using the enum. */
fun StudentStatus.displayName(): String = when (this) {
    StudentStatus.ACTIVE -> "Active"
    StudentStatus.INACTIVE -> "Inactive"
    // Labels differ from constant names: TRANSFER shows "CLC".
    StudentStatus.TRANSFER -> "CLC"
    StudentStatus.CANCELLED -> "Delete"
    StudentStatus.PASSED_OUT -> "Passed Out"
    StudentStatus.DISCONTINUED -> "Discontinued"
    StudentStatus.EX_REGULAR -> "Ex-Regular"
}
