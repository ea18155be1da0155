/*
 * The filtered student table behind the reports' count tables: active students narrowed by the
 * route's filter (class, batch, stream, subject, gender, caste, hostellers only) through
 * ReportStudentFilterCollector, sorted by roll number, with one optional extra column and a CSV
 * export.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.FileNames
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn

/** Keeps the table's [filter] and the students that pass it. */
class ReportStudentTableViewModel(
    studentRepository: StudentRepository,
    examModuleRepository: ExamModuleRepository,
    /** What the table shows; null fields and a false [Filter.hostellerOnly] let everyone through. */
    val filter: Filter,
) : ViewModel() {

    /** The table's filter. [gender] is a [Gender] name, [caste] a caste category. */
    data class Filter(
        val classId: Long? = null,
        val batchId: Long? = null,
        val streamId: Long? = null,
        val subjectId: Long? = null,
        val hostellerOnly: Boolean = false,
        val gender: String? = null,
        val caste: String? = null,
    )

    /** Active students that pass [filter], by roll number. */
    val students: StateFlow<List<StudentEntity>> = flow {
        studentRepository.observeAllActive().collect(ReportStudentFilterCollector(this, this@ReportStudentTableViewModel, examModuleRepository))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Shares the shown students as a CSV named after [title], with the [extraCol] column when given. */
    fun exportCsv(context: Context, title: String, extraCol: String) {
        val head = listOf("Roll", "Name", "Admission no", "Class", "Mobile") + listOfNotNull(extraCol.ifBlank { null })
        val csv = (listOf(head) + students.value.map { s ->
            listOf(s.rollNo, s.studentName, s.admissionNo, s.className, s.mobileNo1) + listOfNotNull(extraCol.ifBlank { null }?.let { extraValue(s, it) })
        }).joinToString("\n") { row -> row.joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" } }
        shareCsv(context, csv, FileNames.export(title, "csv"))
    }

    companion object {
        /** The filter the report_student_table route's arguments give (-1 and blank mean none). */
        fun filterOf(args: Bundle?): Filter {
            fun id(k: String) = args?.getLong(k, -1L)?.takeIf { it > 0 }
            fun text(k: String) = args?.getString(k)?.takeIf { it.isNotBlank() }
            return Filter(id("classId"), id("batchId"), id("streamId"), id("subjectId"), args?.getBoolean("hostellerOnly") == true, text("gender"), text("caste"))
        }
    }
}

/** True when [studentGender] is the gender named [f] (any case). */
fun genderMatches(studentGender: Gender, f: String): Boolean = studentGender.name.equals(f.trim(), ignoreCase = true)

/** True when [studentCaste] is [f], ignoring case and spaces. */
fun casteMatches(studentCaste: String, f: String): Boolean =
    studentCaste.filterNot { it.isWhitespace() }.equals(f.filterNot { it.isWhitespace() }, ignoreCase = true)

/** The value of the extra column [col] ("Gender", "Caste", "Hostel" or "Mobile") for [s]. */
fun extraValue(s: StudentEntity, col: String): String = when (col.lowercase()) {
    "gender" -> s.gender.name.lowercase().replaceFirstChar { it.uppercase() }
    "caste" -> s.casteCategory
    "hostel" -> if (s.isHosteller) "Hosteller" else "Day scholar"
    "mobile" -> s.mobileNo1
    else -> ""
}
