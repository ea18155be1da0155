/*
 * Defines the Room table of each student's fee header: the total course fee and any other dues.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A student's fee; one row per student. The amount owed is [totalCourseFee] plus [dues]. */
@Entity(tableName = "student_fees")
data class StudentFeeEntity(
    @PrimaryKey val studentId: Long,
    val totalCourseFee: Double,
    val dues: Double,
    /** Epoch millis of the last change. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Cross-device id. */
    val remoteId: String? = null,
)
