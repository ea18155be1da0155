/*
 * Assembles everything needed for a one-student PDF report and packs it into DocPdf.ReportData as
 * labelled sections plus marks tables. data reads the student, master lookups, attendance,
 * admission documents and exam progress lines, taking the current snapshot of each flow with
 * first(). division and num format each exam's totals. If the student id is unknown, data returns
 * null before any other query runs.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.displayName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Builds the consolidated single-student report (sections + marks tables).
 */
object StudentReport {

    /**
     * Thresholds are checked highest first, so 60.0 gives First Division, 44.9 falls through to
     * Third Division, and 32.9 gives Fail.
     */
    fun division(p: Double): String = when {
        p >= 60.0 -> "First Division"
        p >= 45.0 -> "Second Division"
        p >= 33.0 -> "Third Division"
        else -> "Fail"
    }

    /**
     * Whole values print without a decimal, so 45.0 gives "45", while 37.5 keeps one decimal place
     * as "37.5".
     */
    fun num(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else "%.1f".format(v)

    suspend fun data(app: SollelorApp, studentId: Long): DocPdf.ReportData? {
        val s = app.studentRepository.getById(studentId) ?: return null
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val college = app.masterRepository.collegeDetails().first()
        // Each id-to-name map is built once and lets the sections below resolve nullable foreign
        // ids without further queries.
        val clsNm = app.masterRepository.classes().first().associate { it.id to it.name }
        val strNm = app.masterRepository.allStreams().first().associate { it.id to it.name }
        val batNm = app.masterRepository.batches().first().associate { it.id to it.name }
        val crsNm = app.masterRepository.courses().first().associate { it.id to it.name }

        // Attendance is counted from June 1 of the session start year up to today.
        val days = app.attendanceRepository.studentDaysInRange(studentId, "${YearReport.sessionStartYear(today)}-06-01", today)
        // Working days are the days that have a mark. For example, 45 present out of 60 marked
        // gives 75.0. With no marked days the percentage is 0.0 rather than a division by zero.
        val working = days.marked; val present = days.present
        val attPct = if (working > 0) present * 100.0 / working else 0.0
        // Second-Year-only values (Barcode, AHSE Roll, Registration, Form Fill-up) show "NA" otherwise.
        val isSecondYear = (s.classId?.let { clsNm[it] } ?: "").contains("second", ignoreCase = true)
        // Blank mobile numbers are dropped and repeats are removed, so the same number entered as
        // both mobile and WhatsApp appears only once.
        val sections = mutableListOf(
            DocPdf.RptSection("STUDENT", listOf(
                "Name" to s.studentName, "Admission No" to s.admissionNo, "Roll No" to s.rollNo,
                "Father Name" to s.fatherName, "Mother Name" to s.motherName, "Date of Birth" to FlexibleDate.toDisplay(s.dob), "Gender" to s.gender.name,
                "Caste" to s.casteCategory, "Address" to s.address,
                "Mobile" to listOf(s.mobileNo1, s.mobileNo2, s.whatsappNo).filter { it.isNotBlank() }.distinct().joinToString(", ")
            ))
        )
        // A null id, or one missing from its lookup map, prints as an empty string. Blank ADN
        // values show as "-". A hosteller with a room shows as "Yes (Room 12)".
        sections += DocPdf.RptSection("ACADEMIC", listOf(
            "Course" to (s.courseId?.let { crsNm[it] } ?: ""), "Stream" to (s.streamId?.let { strNm[it] } ?: ""),
            "Class" to (s.classId?.let { clsNm[it] } ?: ""), "Batch" to (s.batchId?.let { batNm[it] } ?: ""),
            "Board" to s.boardName, "UDISE Code" to s.udiseCode, "PEN Number" to s.penNo, "APAAR ID" to s.apaarId,
            "Barcode Number" to (if (isSecondYear) s.barcodeNumber else "NA"),
            "ADN 1 / 2 / 3" to listOf(s.adn1, s.adn2, s.adn3).map { it.ifBlank { "-" } }.joinToString(" / "),
            "Hostel" to ("Yes".takeIf { s.isHosteller }?.let { it + if (s.hostelRoom.isNotBlank()) " (Room ${s.hostelRoom})" else "" } ?: "No"),
            "Status" to s.status.displayName()
        ), cols = 3)
        sections += DocPdf.RptSection("ATTENDANCE (up to ${FlexibleDate.toDisplay(today)})", listOf(
            "Working days" to "$working", "Days present" to present.toString(), "Percentage" to String.format("%.1f%%", attPct)
        ), cols = 3)
        // This is a local helper for the Yes/No cells of the admission document tables below.
        fun mark(v: Boolean) = if (v) "Yes" else "No"
        sections += DocPdf.RptSection("BOARD EXAM", listOf(
            "Registration No." to (if (isSecondYear) s.registrationNumber else "NA"),
            "AHSE Roll No." to (if (isSecondYear) s.boardRollNumber else "NA"),
            "Form Fill-up" to (if (!isSecondYear) "NA" else if (s.formFillupDone) "Done" else "Not done")
        ), cols = 3)

        val tables = mutableListOf<DocPdf.RptTable>()
        // Subjects are deduplicated by trimmed, lowercased name, keeping the first occurrence, and
        // then ordered by displayOrder.
        val studentSubjects = app.examModuleRepository.observeSubjectsForStudent(studentId).first()
            .distinctBy { it.name.trim().lowercase() }.sortedBy { it.sortOrder }
        if (studentSubjects.isNotEmpty()) {
            sections += DocPdf.RptSection("SUBJECT DETAILS", studentSubjects.map { "" to it.name }, cols = 3)
        }
        // Admission documents status (Yes/No).
        val d = app.studentDocumentsRepository.get(studentId)
        // When there is no documents record, d is null and every `== true` check fails, so every
        // column reads "No".
        tables += DocPdf.RptTable("ADMISSION DOCUMENTS - ORIGINALS",
                listOf("Tenth Board Cert.", "Conduct Cert.", "Migration Cert.", "S.L.C."),
                listOf(listOf(mark(d?.tenthCertificate == true), mark(d?.conductCertificate == true), mark(d?.migrationCertificate == true), mark(d?.slc == true))))
        tables += DocPdf.RptTable("ADMISSION DOCUMENTS - COPIES",
                listOf("Aadhaar", "Caste Cert.", "Residence Cert.", "Income Cert.", "Bank Passbook"),
                listOf(listOf(mark(d?.aadhaarCopy == true), mark(d?.casteCertificateCopy == true), mark(d?.residenceCertificateCopy == true), mark(d?.incomeCertificateCopy == true), mark(d?.bankPassbookCopy == true))))
        // The personal-use table is added only when docTaken holds text.
        if (!d?.docTaken.isNullOrBlank()) {
            tables += DocPdf.RptTable("DOCUMENT STATUS - TAKEN FOR PERSONAL USE",
                    listOf("Document", "Date Taken", "Given By", "Expected Return"),
                    listOf(listOf(d?.docTaken ?: "", FlexibleDate.toDisplay(d?.takenDate ?: ""), d?.givenBy ?: "", FlexibleDate.toDisplay(d?.expectedReturnDate ?: ""))))
        }
        // Each exam name gets its own table. groupBy keeps exams in the order they first appear in
        // the progress lines.
        app.examModuleRepository.progressLines(studentId).groupBy { it.examName }.forEach { (exam, ls) ->
            var ob = 0.0; var mx = 0.0
            // An absent subject adds its maximum but no marks. For example, 80 out of 100 plus an
            // absence in another 100-mark subject gives 80 / 200, which is 40.0% and Second
            // Division.
            val rows = ls.sortedBy { it.subjectDisplayOrder }.map { l ->
                mx += l.maxMarks; if (!l.isAbsent) ob += l.marks
                listOf(l.subjectName, if (l.isAbsent) "AB" else num(l.marks), num(l.maxMarks))
            }.toMutableList()
            // A zero total maximum gives 0.0 and therefore Fail.
            val pct = if (mx > 0) ob * 100.0 / mx else 0.0
            // The TOTAL row is appended after the sorted subject rows, so it is always the last
            // row of the exam table.
            rows += listOf("TOTAL", "${num(ob)} / ${num(mx)}", "%.1f".format(pct) + "%  " + division(pct))
            tables += DocPdf.RptTable(exam, listOf("Subject", "Marks", "Out of"), rows)
        }
        // If collegeDetails emitted null, fixed name and address strings are used instead.
        return DocPdf.ReportData(college?.name ?: "GREENFIELD ACADEMY", college?.address ?: "Example Town",
            s.photoUri, "Consolidated Student Report", sections, tables)
    }
}
