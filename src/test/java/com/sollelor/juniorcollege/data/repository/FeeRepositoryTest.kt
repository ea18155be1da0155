/*
 * The fee jobs of the student fees screen through the app's FeeRepository: totals of a student's
 * payments, bill numbers that may not repeat for a student, and the activity log lines they leave.
 */
package com.sollelor.juniorcollege.data.repository

import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeeRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private val fees = app.feeRepository

    @After fun close() = app.database.close()

    @Test
    fun paymentsAddUpAndABillNumberIsUsedOncePerStudent() = runBlocking {
        fees.saveFee(1, 60000.0, 500.0)
        fees.addPayment(1, "B1", "2025-06-01", 20000.0, "cash")
        fees.addPayment(1, "B2", "2025-07-01", 5000.0, "")
        fees.addPayment(2, "B1", "2025-06-02", 1000.0, "")   // another student may reuse B1

        assertThrows(DuplicateBillException::class.java) {
            runBlocking { fees.addPayment(1, "B1", "2025-08-01", 999.0, "") }
        }
        assertEquals(25000.0, fees.paidTotal(1), 0.0)
        assertEquals(mapOf(1L to 25000.0, 2L to 1000.0), fees.observePaidTotals().first().associate { it.studentId to it.paid })
        assertEquals(60000.0, fees.getFee(1)!!.totalCourseFee, 0.0)

        // A deleted bill number comes back as the same row instead of a second one.
        val b2 = fees.observePayments(1).first().single { it.billNo == "B2" }
        fees.deletePayment(b2.id)
        assertEquals(20000.0, fees.paidTotal(1), 0.0)
        fees.addPayment(1, "B2", "2025-07-05", 6000.0, "")
        assertEquals(b2.id, fees.observePayments(1).first().single { it.billNo == "B2" }.id)
        assertEquals(26000.0, fees.paidTotal(1), 0.0)
        assertEquals(listOf("2025-06-01" to "B1"), fees.collectionInRange("2025-06-01", "2025-06-01").map { it.date to it.billNo })

        // The refused duplicate left no log line.
        val log = app.database.auditLogDao().observeRecent().first().filter { it.entityType == "fees" }
        assertEquals(4, log.count { it.action == "Payment added" })
        assertEquals(1, log.count { it.action == "Payment deleted" })
    }
}
