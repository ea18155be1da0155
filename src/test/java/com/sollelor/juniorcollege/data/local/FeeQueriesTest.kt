/*
 * Checks the fee queries behind the fee screens and the collection report: paid totals skip
 * deleted payments, and the collection lists live receipts of a date range with the payer.
 */
package com.sollelor.juniorcollege.data.local

import com.sollelor.juniorcollege.data.local.entity.FeePaymentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeeQueriesTest {
    private val db = inMemoryDb()
    private val fees = db.feeDao()
    /**
     * Row ids returned by insert, kept so the payments and assertions use the ids the database
     * assigned.
     */
    private var asha = 0L
    private var ravi = 0L

    @Before
    fun seed() = runBlocking {
        asha = db.studentDao().insert(StudentEntity(admissionNo = "A1", rollNo = "12", studentName = "Asha"))
        ravi = db.studentDao().insert(StudentEntity(admissionNo = "A2", rollNo = "7", studentName = "Ravi"))
        fees.addPayment(FeePaymentEntity(studentId = asha, billNo = "101", paidDate = "2025-06-01", amount = 1000.0, note = "Cash"))
        fees.addPayment(FeePaymentEntity(studentId = asha, billNo = "102", paidDate = "2025-06-15", amount = 500.0))
        fees.addPayment(FeePaymentEntity(studentId = ravi, billNo = "103", paidDate = "2025-06-30", amount = 2000.0))
        // addPayment returns the new row id, which softDeletePayment needs; its date 2025-06-10
        // lies inside the range checked in the second test.
        val gone = fees.addPayment(FeePaymentEntity(studentId = ravi, billNo = "104", paidDate = "2025-06-10", amount = 9.0))
        fees.softDeletePayment(gone)
    }

    @After fun close() = db.close()

    @Test
    fun paidTotalsLeaveOutDeletedPayments() = runBlocking {
        // Asha's two live payments: 1000 + 500 = 1500, compared with no tolerance.
        assertEquals(1500.0, fees.observePaidTotal(asha).first(), 0.0)
        // Ravi's total is 2000 because his 9.0 payment is deleted; counting it would give 2009.
        assertEquals(mapOf(asha to 1500.0, ravi to 2000.0),
            fees.observePaidTotals().first().associate { it.studentId to it.paid })
        // A student with no payment has paid nothing.
        assertEquals(0.0, fees.observePaidTotal(999).first(), 0.0)
        // The deleted bill still blocks reuse of its number.
        assertEquals(1, fees.countByBill(ravi, "104"))
    }

    @Test
    fun collectionListsLiveReceiptsOfTheRangeWithBothEndsIncluded() = runBlocking {
        // Both ends are included: 101 on 2025-06-01 and 102 on 2025-06-15 are in, 103 on
        // 2025-06-30 is out, and the deleted 104 on 2025-06-10 stays out though its date fits.
        val rows = fees.collectionInRange("2025-06-01", "2025-06-15")
        assertEquals(listOf("101", "102"), rows.map { it.billNo })
        assertEquals("2025-06-01", rows[0].date)
        // Each row joins the student's roll number and name onto the payment and carries the note
        // given when it was added.
        assertEquals("12", rows[0].rollNo)
        assertEquals("Asha", rows[0].studentName)
        assertEquals("Cash", rows[0].note)
        // The amounts of the window add up to Asha's 1500.
        assertEquals(1500.0, rows.sumOf { it.amount }, 0.0)
        // A range with no payment gives an empty list.
        assertTrue(fees.collectionInRange("2025-07-01", "2025-07-31").isEmpty())
    }
}
