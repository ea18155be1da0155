/*
 * Backs one student's exam list: the student, the subjects they take, every live exam (an exam is
 * shared by all students, newest first), adding and deleting an exam, and sharing the student's
 * marks in every exam as text.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.ContactActions
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The exams of [studentId]; each flow is null until first read. */
class StudentExamsViewModel(
    private val studentRepository: StudentRepository,
    private val examModuleRepository: ExamModuleRepository,
    private val studentId: Long,
) : ViewModel() {
    val student: StateFlow<StudentEntity?> = studentRepository.observeById(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val subjects: StateFlow<List<SubjectEntity>?> = examModuleRepository.observeSubjectsForStudent(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    val exams: StateFlow<List<ExamEntity>?> = examModuleRepository.observeExams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** Adds an exam named [name] (trimmed) held on [date] (may be blank). */
    fun addExam(name: String, date: String) {
        viewModelScope.launch { examModuleRepository.addExam(name.trim(), date) }
    }

    /** Deletes [exam] with its marks for every student. */
    fun deleteExam(exam: ExamEntity) {
        viewModelScope.launch { examModuleRepository.deleteExam(exam.id) }
    }

    /** Shares the student's name, numbers and marks in every exam (by exam, then subject) as text. */
    fun shareStudentData(context: Context) {
        viewModelScope.launch {
            val s = studentRepository.getById(studentId) ?: return@launch
            val lines = examModuleRepository.progressLines(studentId)
            val text = buildString {
                appendLine(s.studentName)
                appendLine("Adm no ${s.admissionNo}" + if (s.rollNo.isNotBlank()) ", Roll ${s.rollNo}" else "")
                lines.groupBy { it.examName }.forEach { (exam, marks) ->
                    appendLine()
                    appendLine(exam)
                    marks.sortedBy { it.subjectDisplayOrder }.forEach {
                        appendLine("  ${it.subjectName}: " + if (it.isAbsent) "Absent" else "${fmt(it.marks)}/${fmt(it.maxMarks)}")
                    }
                }
                if (lines.isEmpty()) appendLine("No marks entered yet.")
            }
            ContactActions.shareText(context, text.trimEnd())
        }
    }
}
