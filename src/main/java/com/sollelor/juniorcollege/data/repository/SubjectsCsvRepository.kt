/*
 * Produces a sample subjects CSV and applies an uploaded one, student by student. importSubjects
 * loads the subject catalogue and stream names once, then maps header names to column indexes.
 * Each data row is checked in turn: admission number, student record, stream, MIL, then electives.
 * A row that passes has its resolved subject ids written through ExamModuleRepository. A row that
 * fails adds one error and moves on.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import android.net.Uri
import com.opencsv.CSVWriter
import com.sollelor.juniorcollege.data.local.dao.MasterDao
import com.sollelor.juniorcollege.data.local.dao.StudentDao
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.util.SubjectStream
import kotlinx.coroutines.flow.first
import java.io.OutputStreamWriter

/**
 * CSV roundtrip for Student Subjects. Keyed by **AdmissionNo**.
 *
 * The stream is **derived from the student's master entry** (never from the CSV), so an
 * edited/ambiguous file can't place a student in a mismatched subject set.
 *
 * Import REPLACES each student's subjects with the resolved set (compulsory subjects for their
 * stream are always added).
 */
class SubjectsCsvRepository(
    private val context: Context,
    private val studentDao: StudentDao,
    private val masterDao: MasterDao,
    private val examModuleRepository: ExamModuleRepository,
) {
    /**
     * Header row for the template; import finds columns by the lowercase keys passed to cell, not
     * by this array's position.
     */
    private val headers = arrayOf("AdmissionNo", "RollNo", "StudentName", "MIL", "Elective1", "Elective2")

    /** Writes the header row followed by a Science and a Commerce sample row. */
    suspend fun writeTemplate(uri: Uri) {
        // If no output stream can be opened, nothing is written and no error is raised.
        context.contentResolver.openOutputStream(uri)?.use { os ->
            CSVWriter(OutputStreamWriter(os)).use { w ->
                w.writeNext(headers)
                w.writeNext(arrayOf("2025001", "IS25-001", "Science sample (delete)", "MIL Odia", "Biology", "Mathematics"))
                // Electives are left blank because only Science rows read Elective1 and Elective2
                // on import.
                w.writeNext(arrayOf("2025050", "IC25-001", "Commerce sample (delete)", "MIL Hindi", "", ""))
            }
        }
    }

    /** Replaces each row's subjects independently; bad rows are skipped and reported. */
    suspend fun importSubjects(uri: Uri): CsvImportSummary {
        val errors = mutableListOf<CsvRowError>()
        // ok counts rows whose subjects were replaced; total counts non-blank data rows, so total
        // always equals ok plus errors.size.
        var ok = 0
        var total = 0

        // Catalogue and stream names are read once before the loop; first() takes the current
        // snapshot of the stream list.
        val allSubjects = examModuleRepository.getSubjects()
        val streamsById = masterDao.observeAllStreams().first().associate { it.id to it.name }

        context.contentResolver.openInputStream(uri)?.use { input ->
            val rows = readDelimitedRows(input)
            // An unreadable uri skips this block and also yields an all-zero summary.
            if (rows.isEmpty()) return CsvImportSummary(0, 0, 0, emptyList())
            // rows[0] is the header; cell returns "" when a column is absent or the row is short.
            val col = headerColumns(rows[0])
            fun cell(row: Array<String>, key: String): String =
                col[key]?.let { i -> row.getOrNull(i) } ?: ""

            for (ri in 1 until rows.size) {
                val row = rows[ri]
                if (row.all { it.isBlank() }) continue
                total++
                val rowNo = ri + 1
                val admissionNo = cell(row, "admissionno").trim()
                if (admissionNo.isBlank()) { errors.add(CsvRowError(rowNo, "Missing AdmissionNo")); continue }

                val student = studentDao.findByAdmissionNo(admissionNo)
                if (student == null) { errors.add(CsvRowError(rowNo, "No student with AdmissionNo \"$admissionNo\"")); continue }
                if (student.isDeleted) { errors.add(CsvRowError(rowNo, "Student \"$admissionNo\" is in recycle bin — restore it first")); continue }

                // Derive the stream from the student's master entry, never from the CSV.
                val streamName = student.streamId?.let { streamsById[it.toLong()] }
                // A null streamId, an unknown id, or a name that keyFor cannot map all end in the
                // same error.
                val streamKey = SubjectStream.keyFor(streamName)
                if (streamKey == null) { errors.add(CsvRowError(rowNo, "Student's Stream is not Science/Commerce")); continue }

                // Duplicates by category and trimmed, lowercased name keep the first entry, so
                // find returns the same id every time.
                val streamSubjects = allSubjects
                    .filter { SubjectStream.applies(it.stream, streamKey) }
                    .distinctBy { it.category to it.name.trim().lowercase() }

                fun find(cat: String, name: String): SubjectEntity? =
                    streamSubjects.firstOrNull { it.category == cat && it.name.equals(name.trim(), true) }

                val milName = cell(row, "mil")
                // MIL is required only when the stream offers some MIL subject; otherwise mil
                // stays null and is left out.
                val hasMil = streamSubjects.any { it.category == "MIL" }
                val mil = find("MIL", milName)
                if (hasMil && mil == null) { errors.add(CsvRowError(rowNo, "Unknown MIL \"$milName\"")); continue }

                val compulsoryIds = streamSubjects.filter { it.category == "COMPULSORY" }.map { it.id }
                val electiveIds = mutableListOf<Long>()
                // Commerce rows ignore the elective columns entirely.
                if (streamKey == "SCIENCE") {
                    val e1 = find("ELECTIVE", cell(row, "elective1"))
                    val e2 = find("ELECTIVE", cell(row, "elective2"))
                    if (e1 == null || e2 == null) {
                        errors.add(CsvRowError(rowNo, "Science needs 2 valid electives (Biology / Mathematics / Information Technology)"))
                        continue
                    }
                    // Rejects a row that picks the same subject twice, such as Biology in both
                    // columns.
                    if (e1.id == e2.id) { errors.add(CsvRowError(rowNo, "Elective1 and Elective2 are the same")); continue }
                    electiveIds.add(e1.id); electiveIds.add(e2.id)
                }

                // Order is MIL, compulsory, then electives; listOfNotNull drops a missing MIL.
                val desired = listOfNotNull(mil?.id) + compulsoryIds + electiveIds
                // Each row is committed on its own, so rows written before a later failure stay
                // applied.
                examModuleRepository.setStudentSubjects(student.id, desired)
                ok++
            }
        }

        return CsvImportSummary(total, ok, errors.size, errors)
    }
}
