/*
 * Moves each student's document checklist between the database and CSV files opened through the
 * content resolver. Export joins every non-deleted student with its documents row. Import matches
 * each CSV row to a student by admission number and replaces that student's documents row,
 * preserving only the existing remote id. Both directions use the same header array, so an
 * exported or template file can be imported back. Import returns per-row errors instead of
 * stopping at the first bad row.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import android.net.Uri
import com.opencsv.CSVWriter
import com.sollelor.juniorcollege.data.local.dao.StudentDao
import com.sollelor.juniorcollege.data.local.dao.StudentDocumentsDao
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import java.io.OutputStreamWriter

class DocumentsCsvRepository(
    private val context: Context,
    private val studentDao: StudentDao,
    private val documentsDao: StudentDocumentsDao
) {

    // Keyed by AdmissionNo; StudentName is for readability only.
    private val headers = arrayOf(
        "AdmissionNo", "RollNo", "StudentName",
        "TenthCertificate", "ConductCertificate", "MigrationCertificate", "SLC",
        "AadhaarCopy", "CasteCertificateCopy", "ResidenceCertificateCopy", "IncomeCertificateCopy", "BankPassbookCopy",
        "DocumentTaken", "TakenDate", "GivenBy", "ExpectedReturnDate"
    )

    /**
     * Export-side encoding of checkboxes; truthy below accepts these words back, so exported files
     * round-trip.
     */
    private fun yn(v: Boolean) = if (v) "Yes" else "No"

    /**
     * Trims, then accepts "yes", "y" or "true" in any case, or exactly "1". Anything else,
     * including blank, is false: " YES " gives true, "2" gives false.
     */
    private fun truthy(v: String): Boolean {
        val t = v.trim()
        return t.equals("yes", true) || t.equals("y", true) || t == "1" || t.equals("true", true)
    }

    /**
     * Writes the header row plus one sample row. If the resolver returns no stream, nothing is
     * written and no error is raised.
     */
    suspend fun writeTemplate(uri: Uri) {
        context.contentResolver.openOutputStream(uri)?.use { os ->
            CSVWriter(OutputStreamWriter(os)).use { w ->
                w.writeNext(headers)
                // The sample row has 16 values, one per header; keep it aligned if headers change.
                w.writeNext(arrayOf("2025001", "IS25-001", "Sample Student (delete this row)",
                    "Yes", "Yes", "No", "No", "Yes", "No", "No", "No", "Yes",
                    "", "", "", ""))
            }
        }
    }

    /**
     * Writes one row per non-deleted student, with columns in the same order as headers.
     */
    suspend fun exportAll(uri: Uri) {
        val students: List<StudentEntity> = studentDao.getAllForSync()
            .filter { !it.isDeleted }
            .sortedBy { it.admissionNo }

        context.contentResolver.openOutputStream(uri)?.use { os ->
            CSVWriter(OutputStreamWriter(os)).use { w ->
                w.writeNext(headers)
                // Each student triggers its own documentsDao lookup.
                students.forEach { s ->
                    val d = documentsDao.get(s.id)
                    // A student with no documents row gets "No" for every checkbox and blank
                    // detail cells, because d?.x == true treats null as false.
                    w.writeNext(arrayOf(
                        s.admissionNo, s.rollNo, s.studentName,
                        yn(d?.tenthCertificate == true),
                        yn(d?.conductCertificate == true),
                        yn(d?.migrationCertificate == true),
                        yn(d?.slc == true),
                        yn(d?.aadhaarCopy == true),
                        yn(d?.casteCertificateCopy == true),
                        yn(d?.residenceCertificateCopy == true),
                        yn(d?.incomeCertificateCopy == true),
                        yn(d?.bankPassbookCopy == true),
                        d?.docTaken ?: "",
                        d?.takenDate ?: "",
                        d?.givenBy ?: "",
                        d?.expectedReturnDate ?: ""
                    ))
                }
            }
        }
    }

    /**
     * Counts non-blank data rows in total and successful upserts in ok; every other counted row
     * adds one error. A missing stream or empty file yields an all-zero summary.
     */
    suspend fun importDocuments(uri: Uri): CsvImportSummary {
        var total = 0; var ok = 0
        val errors = mutableListOf<CsvRowError>()
        val now = System.currentTimeMillis()

        context.contentResolver.openInputStream(uri)?.use { input ->
            val rows = input.readDelimitedRows()
            // Returning here still closes the stream, because the return happens inside use.
            if (rows.isEmpty()) return CsvImportSummary(0, 0, 0, emptyList())

            val colByKey = headerColumns(rows[0])
            // Looks up the column index that headerColumns gives for the lowercase key. It returns
            // "" when the header lacks that column or the row is shorter, e.g. a 3-cell row asked
            // for column 5.
            fun cell(row: Array<String>, key: String): String {
                val col = colByKey[key] ?: return ""
                return row.getOrElse(col) { "" }
            }

            rows.forEachIndexed { idx, row ->
                if (idx == 0) return@forEachIndexed
                // Blank rows are skipped without counting toward total, but they still advance
                // idx, so later row numbers keep matching file lines.
                if (row.all { it.isBlank() }) return@forEachIndexed
                total++
                val rowNum = idx + 1

                val admissionNo = cell(row, "admissionno").trim()
                if (admissionNo.isBlank()) { errors.add(CsvRowError(rowNum, "Missing AdmissionNo")); return@forEachIndexed }

                val student = studentDao.findByAdmissionNo(admissionNo)
                if (student == null) { errors.add(CsvRowError(rowNum, "No student with AdmissionNo \"$admissionNo\"")); return@forEachIndexed }
                if (student.isDeleted) { errors.add(CsvRowError(rowNum, "Student \"$admissionNo\" is in recycle bin — restore it first")); return@forEachIndexed }

                // Every field is overwritten from the CSV; only remoteId carries over from the
                // existing row. All rows from one import share the same updatedAt.
                val existing = documentsDao.get(student.id)
                // Defaults when column missing: false checkboxes / blank details — safe for a template missing a column.
                documentsDao.upsert(StudentDocumentsEntity(
                    studentId = student.id,
                    tenthCertificate = truthy(cell(row, "tenthcertificate")),
                    conductCertificate = truthy(cell(row, "conductcertificate")),
                    migrationCertificate = truthy(cell(row, "migrationcertificate")),
                    slc = truthy(cell(row, "slc")),
                    aadhaarCopy = truthy(cell(row, "aadhaarcopy")),
                    casteCertificateCopy = truthy(cell(row, "castecertificatecopy")),
                    residenceCertificateCopy = truthy(cell(row, "residencecertificatecopy")),
                    incomeCertificateCopy = truthy(cell(row, "incomecertificatecopy")),
                    bankPassbookCopy = truthy(cell(row, "bankpassbookcopy")),
                    docTaken = cell(row, "documenttaken").trim(),
                    takenDate = cell(row, "takendate").trim(),
                    givenBy = cell(row, "givenby").trim(),
                    expectedReturnDate = cell(row, "expectedreturndate").trim(),
                    updatedAt = now,
                    remoteId = existing?.remoteId
                ))
                ok++
            }
        }
        // The error count always equals errors.size, and total minus ok equals that count.
        return CsvImportSummary(total, ok, errors.size, errors)
    }
}
