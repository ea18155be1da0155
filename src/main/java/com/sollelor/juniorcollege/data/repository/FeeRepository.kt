/*
 * Handles each student's course fee and payment records through FeeDao, keeping bill numbers
 * unique per student and reusing deleted payment rows. Reads pass the DAO's flows through.
 * paidTotal takes one value from the observed flow. saveFee and addPayment stamp updatedAt, and
 * addPayment and deletePayment write an ActivityLog entry only after their DAO calls return.
 */
package com.sollelor.juniorcollege.data.repository

import com.sollelor.juniorcollege.data.local.dao.FeeDao
import com.sollelor.juniorcollege.data.local.entity.FeePaymentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentFeeEntity
import com.sollelor.juniorcollege.util.ActivityLog

import kotlinx.coroutines.flow.first

class FeeRepository(private val feeDao: FeeDao) {

    fun observeFee(studentId: Long) = feeDao.observeFee(studentId)

    fun observePayments(studentId: Long) = feeDao.observePayments(studentId)

    fun observePaidTotal(studentId: Long) = feeDao.observePaidTotal(studentId)

    suspend fun getFee(studentId: Long) = feeDao.getFee(studentId)

    /**
     * first() suspends until the flow emits once and returns that value as a one-off snapshot.
     */
    suspend fun paidTotal(studentId: Long) = feeDao.observePaidTotal(studentId).first()

    fun observeAllFees() = feeDao.observeAllFees()

    fun observePaidTotals() = feeDao.observePaidTotals()

    suspend fun collectionInRange(
        from: String,
        to: String,
    ) = feeDao.collectionInRange(from, to)

    suspend fun saveFee(
        studentId: Long,
        totalCourseFee: Double,
        dues: Double,
    ) {
        // The fee row is rebuilt from the arguments, so only remoteId is carried over from the
        // stored row.
        val existing = feeDao.getFee(studentId)
        feeDao.upsertFee(
            StudentFeeEntity(
                studentId = studentId,
                totalCourseFee = totalCourseFee,
                dues = dues,
                updatedAt = System.currentTimeMillis(),
                remoteId = existing?.remoteId,
            ),
        )
    }

    suspend fun addPayment(
        studentId: Long,
        billNo: String,
        date: String,
        amount: Double,
        note: String,
    ) {
        val now = System.currentTimeMillis()
        val existing = feeDao.findPaymentByBill(studentId, billNo)
        // A live payment with the same bill number throws. A deleted one is revived with the new
        // date, amount and note and keeps its createdAt. Otherwise a new payment row is inserted.
        // If bill "12" was deleted and is entered again, its old row comes back.
        when {
            existing?.isDeleted == false -> throw DuplicateBillException("Bill no $billNo is already used for this student")
            existing != null ->
                feeDao.upsertPayment(
                    existing.copy(
                        paidDate = date,
                        amount = amount,
                        note = note,
                        updatedAt = now,
                        isDeleted = false,
                    ),
                )
            else ->
                feeDao.addPayment(
                    FeePaymentEntity(
                        studentId = studentId,
                        billNo = billNo,
                        paidDate = date,
                        amount = amount,
                        note = note,
                        createdAt = now,
                        updatedAt = now,
                    ),
                )
        }
        // This is reached only when no exception was thrown, so rejected duplicate bills are never
        // logged.
        ActivityLog.log("fees", "Payment added", "Bill $billNo · ₹$amount · $date · student #$studentId")
    }

    suspend fun deletePayment(paymentId: Long) {
        feeDao.softDeletePayment(paymentId)
        // The log line is written after softDeletePayment returns, so a failed delete leaves no
        // entry.
        ActivityLog.log("fees", "Payment deleted", "payment #$paymentId")
    }

    /** Deleted payments (the recycle bin). */
    fun observeDeletedPayments() = feeDao.observeDeletedPayments()

    /** Brings a deleted payment back. */
    suspend fun restorePayment(paymentId: Long) {
        feeDao.restorePayment(paymentId, System.currentTimeMillis())
        ActivityLog.log("fees", "Payment restored", "payment #$paymentId")
    }
}
