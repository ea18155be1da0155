/*
 * One admissions enquiry: the person who asked, how to reach them, where the enquiry stands
 * (status, token, SAMS reference, phase, government result), the follow-up date, a multi-line note
 * log and the admission form answers as JSON. Once the enquiry is migrated it keeps the admission
 * number of the student made from it. Rows are soft-deleted and carry a remoteId for sync.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** An admissions enquiry, from the first contact to enrolment or leaving. */
@Entity(tableName = "enquiries", indices = [Index("followUpDate"), Index("remoteId")])
data class EnquiryEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Name of the prospective student. */
    val studentName: String = "",
    val fatherName: String = "",
    /** Main contact number. */
    val mobile: String = "",
    val mobile2: String = "",
    /** Name of the person who made contact, when it is not the student. */
    val contact: String = "",
    val parentRelation: String = "",
    val address: String = "",
    /** A [Gender] name. */
    val gender: String = "MALE",
    /** Caste category. */
    val category: String = "",
    /** An [EnquirySource] code. */
    val source: String = "",
    /** An [EnquiryStatus] stage. */
    val status: String = EnquiryStatus.NEW,
    val classId: Long? = null,
    val streamId: Long? = null,
    val needsHostel: Boolean = false,
    /** Token money paid, in rupees; 0 when none. */
    val tokenAmount: Int = 0,
    /** Reference number of the government (SAMS) application. */
    val samsRef: String = "",
    /** Government admission phase, 0 when not yet known. */
    val phase: Int = 0,
    /** Result of the government selection, e.g. "NOT_SELECTED"; blank while unknown. */
    val govtResult: String = "",
    /** Admission number of the student made from this enquiry; blank until migrated. */
    val admittedAdmissionNo: String = "",
    /** Date (yyyy-MM-dd) of that migration. */
    val admittedOn: String = "",
    /** Why the enquiry left, one of the form's reasons. */
    val leavingReason: String = "",
    /** Free text when [leavingReason] is "other". */
    val leavingReasonOther: String = "",
    /** Next follow-up (yyyy-MM-dd); blank when none. */
    val followUpDate: String = "",
    val enquiryDate: String = "",
    val enrolledDate: String = "",
    /** Note log, newest line first. */
    val notes: String = "",
    /** Admission form answers as a JSON object. */
    val formJson: String = "",
    val photoUri: String? = null,
    val interestedSubject: String = "",
    val reasonForJoining: String = "",
    val scheduledAt: String = "",
    val selectedBatch: String = "",
    val feesNote: String = "",
    val batchNote: String = "",
    val counsellingPlan: String = "",
    val interestLevel: String = "",
    val standardTarget: String = "",
    val latitude: String = "",
    val longitude: String = "",
    val joiningFormReceived: Boolean = false,
    val studentPhone1: String = "",
    val studentPhone2: String = "",
    val emergencyContactName: String = "",
    val emergencyContactRelation: String = "",
    val emergencyContactPhone1: String = "",
    val emergencyContactPhone2: String = "",
    val emergencyContactAddress: String = "",
    val isDeleted: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
