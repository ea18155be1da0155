/*
 * Checks certificate handovers written and read through the hand-kept HandoverDao_Impl, and
 * document loans listed per student.
 */
package com.sollelor.juniorcollege.data.local

import com.sollelor.juniorcollege.data.local.dao.HandoverDao_Impl
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Exercises two DAOs on a fresh in-memory database per test. The handover test writes rows through
 * upsertStamped with an explicit timestamp and then overwrites one student's row with a copy of
 * what get returns. It checks that fields from both writes survive, that the later stamp wins, and
 * that observeAll and getAllForSync see one row per student. The loan test adds three loans and
 * closes one student's loans in a single list upsert, while the other student's loan stays open.
 */
@RunWith(RobolectricTestRunner::class)
class HandoverAndLoansTest {
    private val db = inMemoryDb()

    @After fun close() = db.close()

    @Test
    fun handoverRowsAreStampedReplacedByStudentAndReadBack() = runBlocking {
        val dao = db.handoverDao()
        // The DAO the database hands out must be the HandoverDao_Impl class, so the checks below
        // run through that implementation.
        assertTrue(dao is HandoverDao_Impl)
        // The second argument becomes updatedAt; using 111 here and 222 below shows which write
        // was kept.
        dao.upsertStamped(HandoverEntity(studentId = 1, tenthGivenDate = "2025-05-02", tenthGivenTo = "Father", handedBy = "Clerk"), 111)
        dao.upsertStamped(HandoverEntity(studentId = 2, clcGivenDate = "2025-05-03", krgiSaralIdGivenTo = "Self"), 111)
        // A second write for student 1 replaces the first.
        dao.upsertStamped(dao.get(1)!!.copy(dlGivenDate = "2025-05-04", dlGivenTo = "Mother"), 222)

        val one = dao.get(1)!!
        // tenthGivenDate and handedBy come from the first write; they survive because the second
        // write copied the stored row.
        assertEquals("2025-05-02", one.tenthGivenDate)
        assertEquals("Father", one.tenthGivenTo)
        assertEquals("Mother", one.dlGivenTo)
        assertEquals("Clerk", one.handedBy)
        assertEquals(222L, one.updatedAt)
        // Sorting first makes the check independent of the order observeAll returns.
        assertEquals(listOf(1L, 2L), dao.observeAll().first().map { it.studentId }.sorted())
        assertEquals("Self", dao.getAllForSync().first { it.studentId == 2L }.krgiSaralIdGivenTo)
        // A student with no handover row reads back as null.
        assertNull(dao.get(3))
    }

    @Test
    fun loansAreListedPerStudentAndClosedTogether() = runBlocking {
        val dao = db.documentLoanDao()
        // docType is not set here; the assertion below expects tenth_certificate and clc to come
        // out for these documents.
        dao.upsert(DocumentLoanEntity(studentId = 1, document = "Tenth Certificate", takenDate = "2025-04-01"))
        dao.upsert(DocumentLoanEntity(studentId = 1, document = "CLC", takenDate = "2025-04-02"))
        dao.upsert(DocumentLoanEntity(studentId = 2, document = "CLC", takenDate = "2025-04-03"))

        val mine = dao.observeForStudent(1).first()
        assertEquals(setOf("tenth_certificate", "clc"), mine.map { it.docType }.toSet())
        assertTrue(mine.all { it.isOpen })
        // One list call writes both loans back with their own ids, so they are updated, not added;
        // the total of 3 below confirms no new rows.
        dao.upsert(mine.map { it.copy(returnedDate = "2025-04-10", returnedTo = "Clerk") })

        assertTrue(dao.observeForStudent(1).first().none { it.isOpen })
        assertEquals(3, dao.observeAll().first().size)
        // single() also requires student 2 to have exactly one loan.
        assertTrue(dao.observeForStudent(2).first().single().isOpen)
        // An unknown student gives an empty list.
        assertTrue(dao.observeForStudent(9).first().isEmpty())
    }
}
