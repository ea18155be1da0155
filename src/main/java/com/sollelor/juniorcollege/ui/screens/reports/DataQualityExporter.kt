/*
 * The data-quality report's results and their exports: the CSV list of students with missing
 * details, the PDF summary of the issue groups, and the Excel workbook of missing details with one
 * sheet per class.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import com.sollelor.juniorcollege.util.FileNames
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.SimpleXlsx
import com.sollelor.juniorcollege.util.Xlsx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One report run: the issue [groups], the [students] with something missing, and how many were [checked]. */
data class DqResult(val groups: List<DqGroup>, val students: List<DqStudent>, val checked: Int)

/** One issue ("No photo (3)") and a line per affected student. */
data class DqGroup(val title: String, val entries: List<String>)

/** A student with the details [missing] ("photo", "PEN"). */
data class DqStudent(val rollNo: String, val name: String, val admissionNo: String, val classStream: String, val missing: List<String>)

/** Shares the data-quality report as CSV or PDF. */
object DataQualityExporter {

    /** Shares a CSV with one row per student of [result] who misses something. */
    fun exportCsv(context: Context, result: DqResult, scopeLabel: String) {
        val csv = buildString {
            append("Roll,Name,Admission no,Class,Missing\n")
            result.students.forEach { s ->
                append(listOf(s.rollNo, s.name, s.admissionNo, s.classStream, s.missing.joinToString("; ")).joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" })
                append('\n')
            }
        }
        shareCsv(context, csv, FileNames.export("missing_details_$scopeLabel", "csv"))
    }

    /** Shares a PDF listing each of [groups] with its students. */
    fun exportPdf(context: Context, groups: List<DqGroup>, scopeLabel: String) {
        val text = "MISSING DETAILS — $scopeLabel\n\n" + groups.joinToString("\n\n") { g ->
            g.title + "\n" + g.entries.joinToString("\n") { "  • $it" }
        }
        PdfExporter.exportAndShare(context, "missing_details", text)
    }
}

/** Writes the students of [r] to a workbook, one sheet per class, and shares it. */
suspend fun shareExcelJob(label: String, r: DqResult, context: Context) {
    val head = SimpleXlsx.Row(listOf("Roll", "Name", "Admission no", "Missing").map { SimpleXlsx.Cell(it, 5) })
    val sheets = r.students.groupBy { it.classStream.ifBlank { "No class" } }.map { (cls, list) ->
        SimpleXlsx.Sheet(cls, listOf(8.0, 28.0, 14.0, 60.0), listOf(head) + list.map { s ->
            SimpleXlsx.Row(listOf(s.rollNo, s.name, s.admissionNo, s.missing.joinToString(", ")).map { SimpleXlsx.Cell(it, 6) })
        }, freezeRows = 1)
    }
    val file = FileNames.exportFile(context, "missing_details_$label", "xlsx")
    withContext(Dispatchers.IO) { file.outputStream().use { SimpleXlsx.write(it, sheets) } }
    Xlsx.share(context, file)
}
