/*
 * Exposes a student's record, their full attendance history and a present/marked summary for the
 * current session, each as a StateFlow bound to viewModelScope. The student and history flows run
 * only while collected and stay active for 5 seconds after the last subscriber leaves. The summary
 * is instead filled by a collector launched in init, which runs for the whole life of the view
 * model.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.YearReport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class StudentAttendanceHistoryViewModel(
    studentRepository: StudentRepository,
    private val attendanceRepository: AttendanceRepository,
    private val studentId: Long,
) : ViewModel() {

    /**
     * Holds null until the repository's first emission, so the screen must handle a missing
     * student.
     */
    val student = studentRepository.observeById(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * Starts as an empty list, so the screen cannot tell "no history" from "not loaded yet".
     */
    val history = attendanceRepository.observeHistoryForStudent(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    private val _stats = MutableStateFlow(AttendanceHistoryStats())
    val stats: StateFlow<AttendanceHistoryStats> = _stats

    /**
     * Creating the view model starts this collection at once, whether or not stats is observed.
     */
    init {
        viewModelScope.launch {
            // Count attendance from the start of the current session (June 1) up to today.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            // The range start joins the year from YearReport to a fixed June 1, giving a
            // yyyy-MM-dd string such as "2024-06-01".
            val from = "${YearReport.sessionStartYear(today)}-06-01"
            // Every emission replaces the stats. When nothing is marked the percentage is 0.0, not
            // a division by zero. For example, 45 present of 60 marked gives 75.0.
            attendanceRepository.observeStudentDaysInRange(studentId, from, today)
                .collect { d ->
                    _stats.value = AttendanceHistoryStats(
                        d.marked,
                        d.present,
                        if (d.marked > 0) d.present * 100.0 / d.marked else 0.0,
                    )
                }
        }
    }
}
