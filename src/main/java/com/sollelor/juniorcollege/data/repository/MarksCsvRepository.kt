/*
 * Writes a sample mark sheet to a chosen document, and imports a filled sheet by checking each
 * data row in turn before saving one mark through ExamModuleRepository. The subject list and the
 * stream id-to-name map are loaded once per import. Exams are resolved once per distinct
 * lowercased name and cached. Every rejected row adds one CsvRowError tagged with its file row
 * number, and the summary reports the counted rows, the saved rows and the errors.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import android.net.Uri
import com.opencsv.CSVWriter
import com.sollelor.juniorcollege.data.local.dao.MasterDao
import com.sollelor.juniorcollege.data.local.dao.StudentDao
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.util.SubjectStream
import com.sollelor.juniorcollege.util.YearLock
import java.io.OutputStreamWriter
import kotlinx.coroutines.flow.first

/**
 * Exam-wise bulk mark entry via CSV.
 *
 * Columns: AdmissionNo, ExamName, Subject, Marks, MaxMarks, Absent(yes/no)
 *
 * Safety:
 *  - a row is only accepted when its subject actually applies to that
 *    student's stream (intersection with the subject master),
 *  - a locked exam or a locked year rejects the row,
 *  - exams are resolved by name and created on the fly.
 */
class MarksCsvRepository(
    private val context: Context,
    private val studentDao: StudentDao,
    private val masterDao: MasterDao,
    private val examModuleRepository: ExamModuleRepository,
) {

    /**
     * Only the template uses this array; importMarks finds its columns through the header row of
     * the uploaded file.
     */
    private val headers = arrayOf("AdmissionNo", "ExamName", "Subject", "Marks", "MaxMarks", "Absent")

    suspend fun writeTemplate(uri: Uri) {
        // If the resolver gives no stream, the function returns without writing anything.
        val stream = context.contentResolver.openOutputStream(uri) ?: return
        stream.use {
            CSVWriter(OutputStreamWriter(it)).use { writer ->
                writer.writeNext(headers)
                writer.writeNext(arrayOf("2025001", "Annual Exam 2026", "Physics", "72", "100", ""))
                // The second sample row leaves Marks blank and sets Absent, which the import
                // accepts because absent rows skip the number check.
                writer.writeNext(arrayOf("2025001", "Annual Exam 2026", "Chemistry", "", "100", "yes"))
            }
        }
    }

    /**
     * Every counted row ends in exactly one error or one saved mark, so imported plus errors
     * equals total unless saveMark throws.
     */
    suspend fun importMarks(uri: Uri): CsvImportSummary {
        val errors = mutableListOf<CsvRowError>()
        var imported = 0
        var total = 0

        val subjects = examModuleRepository.getSubjects()
        val streams = masterDao.observeAllStreams().first().associate { it.id to it.name }
        // Values are nullable, so a failed lookup is cached too, and later rows with the same exam
        // name report the error without retrying.
        val examCache = HashMap<String, ExamEntity?>()

        // If the input stream cannot be opened, this block is skipped and the summary is all
        // zeros.
        context.contentResolver.openInputStream(uri)?.use { input ->
            val rows = input.readDelimitedRows()
            // This returns from importMarks itself, not only from the lambda.
            if (rows.isEmpty()) return CsvImportSummary(0, 0, 0, emptyList()) // empty file
            val header = headerColumns(rows.first())

            // Row 1 is the header, so data row N is file row N+1.
            rows.drop(1).forEachIndexed { index, row ->
                if (row.all { it.isBlank() }) return@forEachIndexed
                total++
                val fileRow = index + 2

                // A column missing from the header maps to index -1, which getOrElse turns into an
                // empty cell, so the row fails as blank.
                fun cell(key: String) = row.getOrElse(header[key] ?: -1) { "" }.trim()

                val admission = cell("admissionno")
                val examName = cell("examname")
                val subjectName = cell("subject")
                if (admission.isBlank() || examName.isBlank() || subjectName.isBlank()) {
                    errors += CsvRowError(fileRow, "AdmissionNo, ExamName and Subject are required")
                    return@forEachIndexed
                }

                val student = studentDao.findByAdmissionNo(admission)
                if (student == null) {
                    errors += CsvRowError(fileRow, "No student with AdmissionNo \"$admission\"")
                    return@forEachIndexed
                }
                if (student.isDeleted) {
                    errors += CsvRowError(fileRow, "Student \"$admission\" is in recycle bin — restore it first")
                    return@forEachIndexed
                }

                // A student with no stream id, or with an id absent from the map, passes null to
                // keyFor.
                val stream = SubjectStream.keyFor(student.streamId?.let { streams[it] })
                if (stream == null) {
                    errors += CsvRowError(fileRow, "Student's Stream is not Science/Commerce")
                    return@forEachIndexed
                }

                val subject = subjects.firstOrNull {
                    SubjectStream.applies(it.stream, stream) && it.name.equals(subjectName, ignoreCase = true)
                }
                if (subject == null) {
                    errors += CsvRowError(fileRow, "No $stream subject named \"$subjectName\"")
                    return@forEachIndexed
                }

                // Keying on the lowercased name makes "Annual Exam" and "annual exam" share one
                // exam, and getOrCreateExam runs at most once for it.
                val exam = examCache.getOrPut(examName.lowercase()) {
                    examModuleRepository.getExam(examModuleRepository.getOrCreateExam(examName))
                }
                if (exam == null) {
                    errors += CsvRowError(fileRow, "Exam \"$examName\" could not be found or created")
                    return@forEachIndexed
                }
                if (exam.locked) {
                    errors += CsvRowError(fileRow, "Exam \"${exam.name}\" is locked — marks not changed")
                    return@forEachIndexed
                }
                if (YearLock.locked(exam.examDate)) {
                    errors += CsvRowError(fileRow, YearLock.message())
                    return@forEachIndexed
                }

                // Any other value, including a blank cell, means present.
                val absent = cell("absent").lowercase() in setOf("yes", "y", "true", "1")
                // A blank or non-numeric MaxMarks falls back to the exam's own maximum.
                val maxMarks = cell("maxmarks").toDoubleOrNull() ?: exam.maxMarks
                val markValue = cell("marks").toDoubleOrNull()

                if (!absent && markValue == null) {
                    errors += CsvRowError(fileRow, "Marks is not a number")
                    return@forEachIndexed
                }
                // Absent rows store 0.0 whatever the Marks cell holds. Non-absent rows reach this
                // line only with a parsed number, so for example Marks "72" becomes 72.0.
                val finalMarks = if (absent) 0.0 else markValue!!
                // For example, 105 against a MaxMarks of 100 is rejected, while 100 against 100
                // passes.
                if (!absent && finalMarks > maxMarks) {
                    errors += CsvRowError(fileRow, "Marks ($finalMarks) exceed MaxMarks ($maxMarks)")
                    return@forEachIndexed
                }

                examModuleRepository.saveMark(
                    studentId = student.id,
                    examId = exam.id,
                    subjectId = subject.id,
                    marks = finalMarks,
                    maxMarks = maxMarks,
                    isAbsent = absent,
                )
                imported++
            }
        }

        // The error count is taken from the list, so it always matches the entries returned.
        return CsvImportSummary(total, imported, errors.size, errors)
    }
}
