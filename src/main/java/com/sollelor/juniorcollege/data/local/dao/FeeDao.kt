/*
 * Gives Room access to fee headers (student_fees) and payments (fee_payments). Reads of payments
 * and totals skip soft-deleted payments; the bill lookups see them, so a deleted bill can be
 * revived instead of entered twice.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.FeePaymentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentFeeEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface FeeDao {
    @Query("SELECT * FROM student_fees WHERE studentId = :studentId")
    fun observeFee(studentId: Long): Flow<StudentFeeEntity?>

    @Query("SELECT * FROM student_fees WHERE studentId = :studentId")
    suspend fun getFee(studentId: Long): StudentFeeEntity?

    @Query("SELECT * FROM student_fees")
    fun observeAllFees(): Flow<List<StudentFeeEntity>>

    @Upsert
    suspend fun upsertFee(fee: StudentFeeEntity)

    /** A student's live payments, newest first. */
    @Query("SELECT * FROM fee_payments WHERE studentId = :studentId AND isDeleted = 0 ORDER BY paidDate DESC, id DESC")
    fun observePayments(studentId: Long): Flow<List<FeePaymentEntity>>

    /** The sum of a student's live payments; 0 when none. */
    @Query("SELECT COALESCE(SUM(amount), 0) FROM fee_payments WHERE studentId = :studentId AND isDeleted = 0")
    fun observePaidTotal(studentId: Long): Flow<Double>

    /** Paid totals of every student with a live payment. */
    @Query("SELECT studentId, SUM(amount) AS paid FROM fee_payments WHERE isDeleted = 0 GROUP BY studentId")
    fun observePaidTotals(): Flow<List<StudentPaidAgg>>

    /** Live payments dated from [from] to [to] inclusive (ISO dates), by date and bill. */
    @Query("""
        SELECT fee_payments.paidDate AS date, fee_payments.billNo,
               COALESCE(students.rollNo, '') AS rollNo, COALESCE(students.studentName, '') AS studentName,
               fee_payments.amount, fee_payments.note
        FROM fee_payments LEFT JOIN students ON students.id = fee_payments.studentId
        WHERE fee_payments.isDeleted = 0 AND fee_payments.paidDate BETWEEN :from AND :to
        ORDER BY fee_payments.paidDate, fee_payments.billNo
    """)
    suspend fun collectionInRange(from: String, to: String): List<CollectionRow>

    /** The student's payment with this bill number, deleted or not; null when none. */
    @Query("SELECT * FROM fee_payments WHERE studentId = :studentId AND billNo = :billNo LIMIT 1")
    suspend fun findPaymentByBill(studentId: Long, billNo: String): FeePaymentEntity?

    /** How many of the student's payments (deleted ones too) carry this bill number. */
    @Query("SELECT COUNT(*) FROM fee_payments WHERE studentId = :studentId AND billNo = :billNo")
    suspend fun countByBill(studentId: Long, billNo: String): Int

    @Upsert
    suspend fun upsertPayment(payment: FeePaymentEntity)

    /** Inserts a new payment and returns its id. */
    @Insert
    suspend fun addPayment(payment: FeePaymentEntity): Long

    /** Marks a payment deleted, stamping updatedAt so sync sends the change. */
    @Query("UPDATE fee_payments SET isDeleted = 1, updatedAt = :updatedAt WHERE id = :paymentId")
    suspend fun softDeletePayment(paymentId: Long, updatedAt: Long = System.currentTimeMillis())

    /** Payments in the recycle bin (deleted), newest change first. */
    @Query("SELECT * FROM fee_payments WHERE isDeleted = 1 ORDER BY updatedAt DESC")
    fun observeDeletedPayments(): Flow<List<FeePaymentEntity>>

    /** Takes a payment out of the recycle bin, stamping updatedAt so sync sends the change. */
    @Query("UPDATE fee_payments SET isDeleted = 0, updatedAt = :updatedAt WHERE id = :paymentId")
    suspend fun restorePayment(paymentId: Long, updatedAt: Long)
}
