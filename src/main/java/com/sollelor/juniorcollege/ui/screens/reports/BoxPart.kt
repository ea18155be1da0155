/*
 * The parts of "Batch in a Box": for one class (and optional stream, section, batch) the students,
 * session attendance, fee dues, latest exam, admission documents and board form fill-up, each a
 * card with a one-line summary and the route of the screen that shows it in full, plus the roll.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.util.byRollNo
import kotlinx.coroutines.flow.first

/** One card of the box: [title], a [detail] line, and the [route] it opens (null = none). */
data class BoxPart(val title: String, val detail: String, val route: String?)

/**
 * The cards and the roll ("roll  name" lines in roll order) of the active students of [classId]
 * narrowed by the optional [batchId], [sectionId] and [streamId]. The fee card is there only when
 * [seeFees].
 */
suspend fun loadBatchParts(
    app: SollelorApp,
    classId: Long,
    seeFees: Boolean,
    batchId: Long?,
    sectionId: Long?,
    streamId: Long?,
): Pair<List<BoxPart>, List<String>> {
    val students = app.studentRepository.filter(classId, batchId, sectionId, streamId, "ACTIVE").first()
        .sortedWith(byRollNo { it.rollNo })
    val ids = students.map { it.id }.toSet()
    val parts = mutableListOf<BoxPart>()

    val boys = students.count { it.gender == Gender.MALE }
    parts += BoxPart("Students", "${students.size} active · $boys boys, ${students.count { it.gender == Gender.FEMALE }} girls",
        Routes.studentList("active"))

    val today = SessionAttendance.today()
    val att = app.attendanceRepository.aggregateByStudentForRange(SessionAttendance.sessionStart(today), today)
        .filter { it.studentId in ids && it.total > 0 }
    parts += BoxPart("Attendance (session)",
        if (att.isEmpty()) "No attendance taken yet"
        else "Average ${"%.1f".format(att.sumOf { it.present * 100.0 / it.total } / att.size)}% · " +
            "${att.count { it.present * 100.0 / it.total < 75 }} below 75%",
        "attendance_defaulters")

    if (seeFees) {
        val fees = app.feeRepository.observeAllFees().first().filter { it.studentId in ids }
        val paid = app.feeRepository.observePaidTotals().first().filter { it.studentId in ids }.sumOf { it.paid }
        val due = (fees.sumOf { it.totalCourseFee } - paid).coerceAtLeast(0.0)
        parts += BoxPart("Fees", "Due ₹${"%.0f".format(due)} of ₹${"%.0f".format(fees.sumOf { it.totalCourseFee })}",
            "fees_defaulters")
    }

    val latest = app.examModuleRepository.observeExams().first()
        .firstOrNull { it.targetClassId == null || it.targetClassId == classId }
    parts += BoxPart("Latest exam",
        latest?.let { e ->
            val entered = app.examModuleRepository.getExamMarkLines(e.id).map { it.studentId }.filter { it in ids }.toSet().size
            "${e.name}: marks for $entered of ${students.size}"
        } ?: "No exam yet",
        "exam_result_sheet")

    val docs = app.studentDocumentsRepository.observeAll().first().associateBy { it.studentId }
    parts += BoxPart("Documents", "${students.count { !docsComplete(docs[it.id]) }} with documents missing",
        "certificate_report")

    val className = app.masterRepository.classes().first().firstOrNull { it.id == classId }?.name.orEmpty()
    if ("2" in className || className.contains("second", ignoreCase = true)) {
        parts += BoxPart("Board form fill-up", "${students.count { it.formFillupDone }} of ${students.size} done",
            "form_fillup_tab")
    }
    return parts to students.map { "${it.rollNo.ifBlank { "-" }}  ${it.studentName}" }
}
