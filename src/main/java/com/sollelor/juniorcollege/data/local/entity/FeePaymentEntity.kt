/*
 * Defines the Room table of fee payments (receipts): bill number, date paid, amount and a note
 * that may name how it was paid. Deleting sets isDeleted.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One payment by one student. Bill numbers are unique per student. */
@Entity(tableName = "fee_payments", indices = [Index("studentId"), Index("paidDate")])
data class FeePaymentEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val studentId: Long,
    val billNo: String,
    /** Date paid, ISO. */
    val paidDate: String,
    val amount: Double,
    val note: String = "",
    /** Epoch millis the payment was first entered. */
    val createdAt: Long = System.currentTimeMillis(),
    /** Epoch millis of the last change. */
    val updatedAt: Long = System.currentTimeMillis(),
    val isDeleted: Boolean = false,
    /** Cross-device id. */
    val remoteId: String? = null,
)
