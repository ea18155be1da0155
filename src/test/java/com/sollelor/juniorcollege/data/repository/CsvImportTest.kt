/*
 * The CSV imports of the CSV import screen (fees and payments, marks, documents, subjects) on the
 * app's database: good rows are saved and a bad row is reported with its line number and reason,
 * without stopping the rest.
 */
package com.sollelor.juniorcollege.data.repository

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.SettingEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentFeeEntity
import java.io.File
import kotlinx.coroutines.cancelChildren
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
class CsvImportTest {
    private val app = ApplicationProvider.getApplicationContext<SollelorApp>()
    private val db = app.database
    private var a1 = 0L
    private var a2 = 0L

    @Before fun students() = runBlocking {
        // The students below name streamId 1, so that stream row is put in first.
        db.openHelper.writableDatabase.execSQL("INSERT INTO streams (id, name, courseId) VALUES (1, 'Science', 0)")
        a1 = app.studentRepository.addStudent(StudentEntity(admissionNo = "A1", studentName = "Asha", streamId = 1))
        a2 = app.studentRepository.addStudent(StudentEntity(admissionNo = "A2", studentName = "Ravi", streamId = 1))
    }

    @After fun close() {
        // Cancels jobs still running on the app's scope before the database closes, so none of
        // them runs against a closed database.
        app.applicationScope.coroutineContext.cancelChildren()
        db.close()
    }

    /**
     * Writes the text to a cache file and returns its file Uri, the form the import methods take.
     */
    private fun csv(name: String, text: String): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    @Test
    fun feesAndPayments() = runBlocking {
        val repo = FeesCsvRepository(app, db.studentDao(), db.feeDao())
        // Asha's fee row is already synced: the import keeps its cloud id.
        db.feeDao().upsertFee(StudentFeeEntity(a1, 50000.0, 0.0, remoteId = "fee-a1"))
        val fees = repo.importFees(csv("fees.csv", "AdmissionNo,RollNo,StudentName,TotalCourseFee,Dues,PaidSoFar\n" +
            "A1,,Asha,\"60,000\",0,20000\nA9,,Nobody,1000,0,0\n"))
        assertEquals(CsvImportSummary(2, 1, 1, listOf(CsvRowError(3, "No student with AdmissionNo \"A9\""))), fees)
        // The fee row takes the new total of 60000 but keeps the remote id it already had.
        assertEquals(60000.0 to "fee-a1", app.feeRepository.getFee(a1)!!.let { it.totalCourseFee to it.remoteId })

        // Payments dated before the year lock are refused.
        db.settingsDao().put(SettingEntity("records:lock_before", "2025-04-01"))
        val pays = repo.importPayments(csv("pay.csv", "AdmissionNo,RollNo,BillNo,Date(yyyy-MM-dd),Amount,Note\n" +
            "A1,,R1,05/06/2025,5000,\nA1,,r1,2025-06-06,100,\nA1,,R2,31-03-2025,100,\n"))
        assertEquals(listOf(CsvRowError(3, "Duplicate BillNo \"r1\" for this student within the file"),
            CsvRowError(4, "Year locked: records dated before 01-04-2025 can't be changed")), pays.errors)
        // The expected 25000 equals the 20000 PaidSoFar from the fees file plus R1's 5000; the two
        // refused rows add nothing.
        assertEquals(25000.0, app.feeRepository.paidTotal(a1), 0.0)
        // The dd/MM/yyyy date is stored in yyyy-MM-dd form.
        assertEquals("2025-06-05", app.feeRepository.observePayments(a1).first().single { it.billNo == "R1" }.paidDate)
    }

    @Test
    fun marks() = runBlocking {
        // The marks file names subjects by name, so the subject list is seeded first.
        app.examModuleRepository.seedSubjectsIfEmpty()
        val repo = MarksCsvRepository(app, db.studentDao(), db.masterDao(), app.examModuleRepository)
        val summary = repo.importMarks(csv("marks.csv", "AdmissionNo,ExamName,Subject,Marks,MaxMarks,Absent\n" +
            "A1,Unit Test,Physics,72,100,\nA1,unit test,Chemistry,,100,yes\nA2,Unit Test,Physics,120,100,\n"))
        assertEquals(CsvImportSummary(3, 2, 1, listOf(CsvRowError(4, "Marks (120.0) exceed MaxMarks (100.0)"))), summary)
        // getOrCreateExam finds the exam the import used and gives its id for reading the marks.
        val examId = app.examModuleRepository.getOrCreateExam("Unit Test")
        val names = app.examModuleRepository.getSubjects().associate { it.id to it.name }
        // Maps each saved mark of Asha to its subject name, paired with the marks and the absent
        // flag.
        val marks = app.examModuleRepository.observeMarks(a1, examId).first().associate { names[it.subjectId] to (it.marks to it.isAbsent) }
        // The absent Chemistry row is stored with 0.0 marks.
        assertEquals(mapOf("Physics" to (72.0 to false), "Chemistry" to (0.0 to true)), marks)
    }

    @Test
    fun documentsFromASemicolonFileWithAByteOrderMark() = runBlocking {
        val repo = DocumentsCsvRepository(app, db.studentDao(), db.studentDocumentsDao())
        val summary = repo.importDocuments(csv("docs.csv", "\uFEFFAdmissionNo;StudentName;TenthCertificate;AadhaarCopy;DocumentTaken\n" +
            "A1;Asha;Yes;no;SLC\n;Nobody;Yes;Yes;\n"))
        assertEquals(CsvImportSummary(2, 1, 1, listOf(CsvRowError(3, "Missing AdmissionNo"))), summary)
        val d = app.studentDocumentsRepository.get(a1)!!
        // Yes and no are read as true and false, and the DocumentTaken value SLC ends up in
        // docTaken.
        assertTrue(d.tenthCertificate && !d.aadhaarCopy && d.docTaken == "SLC")
    }

    @Test
    fun subjects() = runBlocking {
        app.examModuleRepository.seedSubjectsIfEmpty()
        val repo = SubjectsCsvRepository(app, db.studentDao(), db.masterDao(), app.examModuleRepository)
        val summary = repo.importSubjects(csv("subjects.csv", "AdmissionNo,RollNo,StudentName,MIL,Elective1,Elective2\n" +
            "A1,,Asha,MIL Odia,Biology,Mathematics\nA2,,Ravi,MIL Odia,Biology,biology\n"))
        assertEquals(CsvImportSummary(2, 1, 1, listOf(CsvRowError(3, "Elective1 and Elective2 are the same"))), summary)
        val names = app.examModuleRepository.getSubjects().associate { it.id to it.name }
        // Besides the MIL and two electives from the file, Asha is also given English, Physics and
        // Chemistry, which the file never names.
        assertEquals(setOf("MIL Odia", "English", "Physics", "Chemistry", "Biology", "Mathematics"),
            app.examModuleRepository.getStudentSubjectIds(a1).map { names[it] }.toSet())
        // The refused row leaves Ravi with no subjects at all.
        assertEquals(emptySet<Long>(), app.examModuleRepository.getStudentSubjectIds(a2))
    }
}
