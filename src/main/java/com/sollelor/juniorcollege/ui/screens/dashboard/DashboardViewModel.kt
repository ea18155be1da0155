/*
 * This is the dashboard's state holder: it turns many repository streams into StateFlows of counts
 * and rows, and it handles two writes, assigning a cover substitute and marking a staff member's
 * attendance for today. The private day flow holds today's date, and every day-bound stream
 * reaches its repository through flatMapLatest, so a date change cancels the old query and starts
 * one for the new date. Each exposed flow is shared in viewModelScope with WhileSubscribed(5_000),
 * so its upstream stops five seconds after the last collector leaves. Until the first emission,
 * each flow shows its default of zero, empty or null.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.repository.AdmissionSettingsRepository
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.ContactLogRepository
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.HolidayRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.NoticeRepository
import com.sollelor.juniorcollege.data.repository.StaffAttendanceRepository
import com.sollelor.juniorcollege.data.repository.StaffRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.data.repository.TimetableRepository
import com.sollelor.juniorcollege.ui.screens.reports.SessionAttendance
import com.sollelor.juniorcollege.util.AbsenceStreaks
import com.sollelor.juniorcollege.util.StudentStats
import com.sollelor.juniorcollege.util.TimetableLive
import com.sollelor.juniorcollege.util.TimetableLogic
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Repositories declared as private val stay as fields for later use, and the rest are read only by
 * the property initializers below.
 */
class DashboardViewModel(
    studentRepository: StudentRepository,
    attendanceRepository: AttendanceRepository,
    masterRepository: MasterRepository,
    noticeRepository: NoticeRepository,
    private val examModuleRepository: ExamModuleRepository,
    staffRepository: StaffRepository,
    private val staffAttendanceRepository: StaffAttendanceRepository,
    contactLogRepository: ContactLogRepository,
    enquiryRepository: EnquiryRepository,
    private val timetableRepository: TimetableRepository,
    admissionSettingsRepository: AdmissionSettingsRepository,
    holidayRepository: HolidayRepository
) : ViewModel() {

    // Today's date (yyyy-MM-dd). All day-based flows follow this value, so refreshDay() moves
    // them to the new day once the date has changed.
    fun todayIso(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    /**
     * The date is fixed when the view model is built and does not roll over at midnight by itself;
     * only refreshDay, which markToday calls, moves it.
     */
    private val day = MutableStateFlow(todayIso())

    // Re-derive the date; the flow only changes when the day actually changed.
    fun refreshDay() { val d = todayIso(); if (d != day.value) day.value = d }

    // ── Staff attendance ──
    val staffAttendanceToday: StateFlow<StaffAttendanceTodayStats> =
        combine(
            staffRepository.observeAll(),
            day.flatMapLatest { staffAttendanceRepository.observeForDate(it) }
        ) { staff, attendance ->
            val active = staff.filter { member -> member.isActive }
            // If a staff member has more than one row, the last one wins. Active staff with no row
            // count toward total but toward none of the three statuses, so 10 active, 6 present, 1
            // absent and 0 leave leaves 3 unmarked.
            val statusByStaff = attendance.associateBy { row -> row.staffId }
            // Counting runs over active staff only, so rows for inactive staff never affect any
            // number.
            StaffAttendanceTodayStats(
                total = active.size,
                present = active.count { statusByStaff[it.id]?.status == StaffAttendanceStatus.PRESENT },
                absent = active.count { statusByStaff[it.id]?.status == StaffAttendanceStatus.ABSENT },
                leave = active.count { statusByStaff[it.id]?.status == StaffAttendanceStatus.LEAVE }
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StaffAttendanceTodayStats())

    // ── Attention items: pending follow-ups + at-risk count ──
    val followUpsDue: StateFlow<Int> =
        contactLogRepository.observeFollowUpsDueCount()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * This follows the same pattern as followUpsDue but draws its count from enquiries rather than
     * the contact log.
     */
    val enquiryFollowUpsDue: StateFlow<Int> =
        enquiryRepository.observeFollowUpsDueCount()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // Enquiries that need action now, judged against the admission settings.
    val admissionActions: StateFlow<Int> =
        combine(enquiryRepository.observeAll(), admissionSettingsRepository.observe()) { all, s ->
            val today = java.time.LocalDate.now()
            // The date comes from LocalDate.now() and not from day, and it is read only when
            // enquiries or settings emit, so the count can lag a date change until one of those
            // sources changes.
            all.count { com.sollelor.juniorcollege.ui.screens.admission.AdmissionLogic.isActionNow(it, s, today) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // "Cover needed today" = timetable periods still short of a teacher, exam periods excluded.
    // Uses the shared TimetableLogic math. Built lazily because it depends on liveInputs.
    val coverNeededToday: StateFlow<Int> by lazy {
        // This yields 0 while liveInputs is still null. Exam periods are dropped before
        // TimetableLogic counts the periods that have neither a present teacher nor a substitute.
        combine(day, liveInputs) { date, li ->
            if (li == null) 0
            else li.entries
                .filterNot { li.isExamPeriod(date, it.classId, it.streamId, it.sectionId, it.period) }
                .let { TimetableLogic.uncoveredCount(it, date, li.status, li.subs) }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)
    }

    // Active students with an absence streak in the last 45 days.
    val absentStreakCount: StateFlow<Int> =
        combine(
            studentRepository.observeAllActive(),
            // 45 days back through today.
            day.flatMapLatest { attendanceRepository.observeForDateRange(AbsenceStreaks.daysAgo(45), AbsenceStreaks.daysAgo(0)) }
        ) { students, rows ->
            val activeIds = students.map { it.id }.toSet()
            // Only keys of currently active students are counted, so streaks of inactive students
            // are ignored. The 45-day window is recomputed on each day change because daysAgo is
            // called inside the flatMapLatest lambda.
            AbsenceStreaks.compute(rows).keys.count { it in activeIds }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    /**
     * Counts active students who are at risk on attendance, on exams or on both; each student is
     * counted once.
     */
    val atRiskCount: StateFlow<Int> =
        combine(
            studentRepository.observeAllActive(),
            day.flatMapLatest { SessionAttendance.observe(attendanceRepository, it) },
            examModuleRepository.observeLatestExamTotals()
        ) { students, rows, exams ->
            val activeIds = students.map { it.id }.toSet()
            // When a student has several rows, the last one wins.
            val attendByStudent = rows.associateBy { it.studentId }
            // As with attendance, the last row per student is the one used.
            val examByStudent = exams.associateBy { it.studentId }
            // The count runs over active ids, so aggregates for inactive students are never
            // consulted.
            activeIds.count { id ->
                // At risk: attendance below 75% or exam score below 33%.
                val agg = attendByStudent[id]
                // For example, 14 present out of 20 gives 70.0, which is below 75, so attendance
                // is low. A missing row or a total of 0 never counts as low and avoids dividing by
                // zero.
                val lowAtt = agg != null && agg.total > 0 && agg.present * 100.0 / agg.total < 75.0
                val exam = examByStudent[id]
                // For example, 30 out of 100 gives 30.0, which is below 33, so the student is
                // failing. A maxMarks of 0 or a missing exam row is never counted as failing.
                val failing = exam != null && exam.maxMarks > 0.0 && exam.obtained * 100.0 / exam.maxMarks < 33.0
                // A student with neither attendance nor exam data is never at risk.
                lowAtt || failing
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // ── Birthdays / notices ──
    val latestNotices = noticeRepository.observeLatest(3)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── Live Class Status (current/next period + substitute vs uncovered) ──
    val liveInputs: StateFlow<LiveInputs?> =
        day.flatMapLatest {
            // The inputs are rebuilt for each date, and the previous date's streams are cancelled.
            // The value stays null until the first emission, which coverNeededToday treats as 0.
            liveInputsFlow(timetableRepository, masterRepository, staffRepository, staffAttendanceRepository, holidayRepository, examModuleRepository, it)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * The date comes from the caller, not from day, so a cover can be recorded for any date.
     */
    fun assignCover(need: TimetableLive.Need, substituteId: Long, date: String, by: String) {
        val e = need.entry
        viewModelScope.launch {
            // This is fire-and-forget: nothing is returned, and the dashboard sees the result only
            // through the streams it observes. The empty string is passed as given.
            timetableRepository.assignSubstitute(date, e.period, e.classId, e.streamId, e.sectionId,
                need.absentStaffId, substituteId, "", by)
        }
    }

    // Birthdays today.
    val birthdaysToday = day.flatMapLatest { studentRepository.birthdaysToday() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Class → Stream → Count matrix of ACTIVE students.
    val strengthMatrix = combine(
        studentRepository.observeAllActive(),
        masterRepository.classes(),
        masterRepository.allStreams()
    ) { students, classes, streams -> StudentStats.matrix(students, classes, streams) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), StudentStats.Matrix(emptyList(), emptyList()))

    // ── Batch-wise attendance TODAY ──
    val batchAttendanceToday = combine(
        day.flatMapLatest { attendanceRepository.observeForDate(it) },
        masterRepository.batches()
    ) { rows, batches ->
        val names = batches.associate { it.id to it.name }
        // Rows whose batchId has no matching batch go under "(No batch)". Because "(" sorts before
        // letters and digits, that group comes first after sortedBy. Total is the number of rows
        // marked for that batch.
        rows.groupBy { it.batchId }
            .map { (batchId, list) ->
                BatchAttendanceRow(
                    label = names[batchId] ?: "(No batch)",
                    present = list.count { it.status == AttendanceStatus.PRESENT },
                    total = list.size
                )
            }
            .sortedBy { it.label }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * combine over a list emits an Array in list order, so the indices below must match that
     * order. Nothing emits until all eleven flows have produced a value. For example, todayPercent
     * is 30 / 40 * 100 = 75.0, and it is 0.0 when nothing is marked.
     */
    val state: StateFlow<DashboardUiState> = combine(
        listOf(
            studentRepository.totalCount(),
            studentRepository.activeCount(),
            studentRepository.inactiveCount(),
            studentRepository.boysCount(),
            studentRepository.girlsCount(),
            studentRepository.statusCount("PASSED_OUT"),
            studentRepository.statusCount("EX_REGULAR"),
            studentRepository.statusCount("DISCONTINUED"),
            day.flatMapLatest { attendanceRepository.observeTotalForDate(it) },
            day.flatMapLatest { attendanceRepository.observePresentForDate(it) },
            day.flatMapLatest { attendanceRepository.observeAbsentForDate(it) }
        )
    ) { v: Array<Int> ->
        DashboardUiState(
            totalStudents = v[0],
            activeStudents = v[1],
            inactiveStudents = v[2],
            boys = v[3],
            girls = v[4],
            passedOut = v[5],
            exRegular = v[6],
            discontinued = v[7],
            todayMarked = v[8],
            todayPresent = v[9],
            todayAbsent = v[10],
            todayPercent = if (v[8] > 0) v[9].toDouble() / v[8] * 100.0 else 0.0
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUiState())

    // ── Present / Absent / Leave taps ──
    fun markToday(staffId: Long, status: StaffAttendanceStatus) {
        viewModelScope.launch {
            val now = System.currentTimeMillis()
            // The date is taken before refreshDay, so the record uses the date at tap time even if
            // the day rolls over during the call.
            val date = todayIso()
            // This brings the displayed day-bound flows to the date just written.
            refreshDay()
            // An existing row for the same staff member and date is copied, so its other fields
            // survive; otherwise a fresh entity is built.
            val existing = staffAttendanceRepository.find(staffId, date)
            // ABSENT always sets the note to "Not checked in". PRESENT or LEAVE keeps any other
            // existing note, and drops that one, so re-marking someone present after an absence
            // does not leave "Not checked in" in place.
            staffAttendanceRepository.saveAttendance(listOf(
                (existing ?: StaffAttendanceEntity(
                    staffId = staffId, date = date, status = status
                )).copy(
                    status = status,
                    note = if (status == StaffAttendanceStatus.ABSENT) "Not checked in"
                    else existing?.note?.takeIf { it != "Not checked in" }.orEmpty(),
                    updatedAt = now
                )
            ))
        }
    }
}
