/*
 * Reads and writes two CSV layouts for fee data: per-student fee totals and individual payments.
 * The template writers put a header row and one sample row into a content URI. Each importer reads
 * rows from a URI, maps header cells to column indices, checks each data row, and looks the
 * student up by AdmissionNo before writing through the fee DAO. Per-row errors are collected
 * rather than stopping the import. Rows are handled in file order, so earlier rows affect
 * duplicate checks on later ones.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import android.net.Uri
import com.opencsv.CSVWriter
import com.sollelor.juniorcollege.data.local.dao.FeeDao
import com.sollelor.juniorcollege.data.local.dao.StudentDao
import com.sollelor.juniorcollege.data.local.entity.FeePaymentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentFeeEntity
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.YearLock
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * CSV import/export for fees.
 *
 *  - Fees file: AdmissionNo, RollNo, StudentName, TotalCourseFee, Dues, PaidSoFar
 *    — "PaidSoFar" records a single opening payment (bill OPENING). Re-importing is idempotent.
 *  - Payments file: AdmissionNo, RollNo, BillNo, Date(yyyy-MM-dd), Amount, Note
 *    — existing (student, bill) rows are skipped, so double-importing a transaction
 *    history won't duplicate money.
 *
 * Students not found by AdmissionNo are reported as errors — enroll them first.
 */
class FeesCsvRepository(
    private val context: Context,
    private val studentDao: StudentDao,
    private val feeDao: FeeDao
) {
    /**
     * Sets the column order in the templates only; the importers find columns through the
     * header-derived map, not by position.
     */
    private val feesHeaders = arrayOf("AdmissionNo", "RollNo", "StudentName", "TotalCourseFee", "Dues", "PaidSoFar")
    private val paymentHeaders = arrayOf("AdmissionNo", "RollNo", "BillNo", "Date(yyyy-MM-dd)", "Amount", "Note")

    /**
     * Builds a new formatter on each call, in the device's default time zone. It dates template
     * rows, opening payments and payments with a blank date.
     */
    fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** Amounts tolerate commas, currency symbols and spaces: "1,20,000" -> 120000.0 */
    fun parseAmount(raw: String): Double? {
        // Example: "Rs. 1,500" becomes "1500", which parses to 1500.0. A blank cell ends up empty
        // and yields null. Signs are kept, so "-50" gives -50.0 and each caller decides whether
        // that is allowed.
        val cleaned = raw.replace(",", "")
            .replace("₹", "")
            .replace("Rs.", "", ignoreCase = true)
            .filterNot { it.isWhitespace() }
        return cleaned.toDoubleOrNull()
    }

    suspend fun writeFeesTemplate(uri: Uri) {
        // If the resolver returns no stream, nothing is written and no error is raised. Closing
        // the CSVWriter flushes and closes the wrapped writer and stream.
        context.contentResolver.openOutputStream(uri)?.use { os ->
            CSVWriter(OutputStreamWriter(os)).use { w ->
                w.writeNext(feesHeaders)
                w.writeNext(arrayOf("2025001", "IS25-001", "Sample Student (delete this row)", "60000", "0", "20000"))
            }
        }
    }

    suspend fun writePaymentsTemplate(uri: Uri) {
        context.contentResolver.openOutputStream(uri)?.use { os ->
            CSVWriter(OutputStreamWriter(os)).use { w ->
                w.writeNext(paymentHeaders)
                w.writeNext(arrayOf("2025001", "IS25-001", "RCPT-001", today(), "20000", "First installment (delete this row)"))
            }
        }
    }

    suspend fun importFees(uri: Uri): CsvImportSummary {
        val errors = mutableListOf<CsvRowError>()
        var imported = 0
        var totalDataRows = 0
        // Taken once, so every fee row upserted by one import carries the same timestamp.
        val now = System.currentTimeMillis()

        context.contentResolver.openInputStream(uri)?.use { stream ->
            val rows = readDelimitedRows(stream)
            // Returning from inside use still closes the stream. An empty file reports zero rows
            // and no errors.
            if (rows.isEmpty()) return CsvImportSummary(0, 0, 0, emptyList())
            val colByKey = headerColumns(rows[0])

            rows.forEachIndexed { idx, row ->
                // Missing column or out-of-range index reads as an empty cell
                fun cell(key: String): String {
                    val i = colByKey[key] ?: return ""
                    return if (i in row.indices) row[i] else ""
                }

                // Row 0 is the header. Fully blank rows are skipped and do not count toward
                // totalDataRows.
                if (idx == 0) return@forEachIndexed
                if (row.all { it.isBlank() }) return@forEachIndexed
                // rowNo is 1-based and counts the header, so the first data row (idx 1) is
                // reported as row 2.
                totalDataRows++
                val rowNo = idx + 1

                val adm = cell("admissionno").trim()
                if (adm.isBlank()) { errors.add(CsvRowError(rowNo, "Missing AdmissionNo")); return@forEachIndexed }
                val student = studentDao.findByAdmissionNo(adm)
                if (student == null) { errors.add(CsvRowError(rowNo, "No student with AdmissionNo \"$adm\"")); return@forEachIndexed }
                if (student.isDeleted) { errors.add(CsvRowError(rowNo, "Student \"$adm\" is in recycle bin — restore it first")); return@forEachIndexed }

                val total = parseAmount(cell("totalcoursefee"))
                // Dues falls back to 0.0 when it is blank or unparseable, while TotalCourseFee
                // must parse or the row is rejected.
                val dues = parseAmount(cell("dues")) ?: 0.0
                if (total == null) { errors.add(CsvRowError(rowNo, "TotalCourseFee is not a number")); return@forEachIndexed }
                // The stored row's remoteId is carried over, as saveFee does, so the sync link stays.
                feeDao.upsertFee(StudentFeeEntity(student.id, total, dues, now, feeDao.getFee(student.id)?.remoteId))

                val paidSoFar = parseAmount(cell("paidsofar")) ?: 0.0
                // A positive PaidSoFar is recorded only if the student has no OPENING bill yet. A
                // later import with a different PaidSoFar overwrites the fee row but leaves the
                // first opening payment unchanged.
                if (paidSoFar > 0.0 && feeDao.countByBill(student.id, "OPENING") == 0) {
                    feeDao.addPayment(FeePaymentEntity(
                        studentId = student.id, billNo = "OPENING", paidDate = today(),
                        amount = paidSoFar, note = "Opening balance (CSV import)"
                    ))
                }
                // Counts every row whose fee row was upserted, whether or not an opening payment
                // was added.
                imported++
            }
        } ?: return CsvImportSummary(0, 0, errors.size, errors)
        return CsvImportSummary(totalDataRows, imported, errors.size, errors)
    }

    suspend fun importPayments(uri: Uri): CsvImportSummary {
        val errors = mutableListOf<CsvRowError>()
        var imported = 0
        var totalDataRows = 0
        // bills seen so far in this file (lowercased), so a file can't itself
        // contain the same (student, bill) twice
        val seenInFile = HashSet<String>()

        context.contentResolver.openInputStream(uri)?.use { stream ->
            val rows = readDelimitedRows(stream)
            if (rows.isEmpty()) return CsvImportSummary(0, 0, 0, emptyList())
            val colByKey = headerColumns(rows[0])

            rows.forEachIndexed { idx, row ->
                // Missing column or out-of-range index reads as an empty cell
                fun cell(key: String): String {
                    val i = colByKey[key] ?: return ""
                    return if (i in row.indices) row[i] else ""
                }

                if (idx == 0) return@forEachIndexed
                if (row.all { it.isBlank() }) return@forEachIndexed
                totalDataRows++
                val rowNo = idx + 1

                val adm = cell("admissionno").trim()
                val billNo = cell("billno").trim()
                val dateRaw = cell("date").trim()
                // A blank date defaults to today. Any other date must be normalized to ISO by
                // FlexibleDate, or the row is rejected below.
                val paidDate = if (dateRaw.isBlank()) today()
                else FlexibleDate.normalizeToIso(dateRaw)
                val amount = parseAmount(cell("amount"))
                val note = cell("note").trim()

                // Checks run in a fixed order: date, AdmissionNo, BillNo, amount, student, year
                // lock, in-file duplicate, stored duplicate. Only the first failure is reported
                // for a row.
                if (paidDate == null) {
                    errors.add(CsvRowError(rowNo, "Date \"$dateRaw\" is not a valid date (use yyyy-MM-dd)"))
                    return@forEachIndexed
                }
                if (adm.isBlank()) { errors.add(CsvRowError(rowNo, "Missing AdmissionNo")); return@forEachIndexed }
                if (billNo.isBlank()) { errors.add(CsvRowError(rowNo, "Missing BillNo")); return@forEachIndexed }
                // Zero is rejected as well; for example, "0" parses to 0.0 and fails this check.
                if (amount == null || amount <= 0.0) { errors.add(CsvRowError(rowNo, "Amount must be a positive number")); return@forEachIndexed }

                val student = studentDao.findByAdmissionNo(adm)
                if (student == null) { errors.add(CsvRowError(rowNo, "No student with AdmissionNo \"$adm\"")); return@forEachIndexed }
                if (student.isDeleted) { errors.add(CsvRowError(rowNo, "Student \"$adm\" is in recycle bin — restore it first")); return@forEachIndexed }
                // Year lock: a payment dated inside a locked year must not enter fees
                if (YearLock.locked(paidDate)) {
                    errors.add(CsvRowError(rowNo, YearLock.message()))
                    return@forEachIndexed
                }

                // Only BillNo is lowercased, so "RCPT-1" and "rcpt-1" for the same AdmissionNo
                // collide. The key is added only after every earlier check passes, so a rejected
                // row does not block a later valid row with the same bill.
                val inFileKey = "$adm|${billNo.lowercase()}"
                if (!seenInFile.add(inFileKey)) {
                    errors.add(CsvRowError(rowNo, "Duplicate BillNo \"$billNo\" for this student within the file"))
                    return@forEachIndexed
                }
                if (feeDao.countByBill(student.id, billNo) > 0) {
                    // Already in the system (previous import) — reported and skipped
                    errors.add(CsvRowError(rowNo, "BillNo \"$billNo\" already recorded for this student"))
                    return@forEachIndexed
                }

                feeDao.addPayment(FeePaymentEntity(
                    studentId = student.id, billNo = billNo, paidDate = paidDate,
                    amount = amount, note = note
                ))
                // Counts only inserted payments; duplicate rows show up in errors instead.
                imported++
            }
        } ?: return CsvImportSummary(0, 0, errors.size, errors)
        return CsvImportSummary(totalDataRows, imported, errors.size, errors)
    }
}
