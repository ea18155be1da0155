/*
 * What the dashboard needs to know about the timetable on one date, read together from the
 * timetable, masters, staff, staff attendance, holiday and exam repositories: the day's periods
 * and who teaches them, who is marked absent or on leave, the covers arranged, and the exam papers
 * that take over periods. liveInputsFlow emits a new LiveInputs whenever any of these change.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import com.sollelor.juniorcollege.data.local.entity.ExamScheduleEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePeriodEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.HolidayRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StaffAttendanceRepository
import com.sollelor.juniorcollege.data.repository.StaffRepository
import com.sollelor.juniorcollege.data.repository.TimetableRepository
import com.sollelor.juniorcollege.util.TimetableLive
import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * The timetable of [date] as it stands: [entries] are that weekday's periods (none on a holiday),
 * [status] the staff marked today, [subs] the covers of that date, [staffNames] every staff
 * member's name by id.
 */
class LiveInputs(
    val date: String,
    /** The holiday's note when [date] is a holiday, else null. */
    val holiday: String?,
    val staff: List<StaffEntity>,
    val status: Map<Long, StaffAttendanceStatus>,
    val entries: List<TimetableEntryEntity>,
    val periods: List<TimetablePeriodEntity>,
    val subs: List<SubstitutionEntity>,
    private val classNames: Map<Long, String>,
    private val streamNames: Map<Long, String>,
    private val sectionNames: Map<Long, String>,
    private val papers: List<ExamScheduleEntity>,
) {
    /** Staff name by id. */
    val staffNames: Map<Long, String> = staff.associate { it.id to it.staffName }

    private val startOf: Map<Int, Int?> = periods.associate { it.number to TimetableLive.minutesOf(it.startTime) }
    private val endOf: Map<Int, Int?> = periods.associate { it.number to TimetableLive.minutesOf(it.endTime) }

    /**
     * Active staff who teach on [weekday] (1 = Monday), whose first period of the day has started
     * by [nowMinutes] (minutes since midnight), and who have no attendance mark today. Periods
     * without a start time never count as started.
     */
    fun notCheckedIn(weekday: Int, nowMinutes: Int): List<StaffEntity> {
        val firstStart = mutableMapOf<Long, Int>()
        entries.filter { it.day == weekday }.forEach { e ->
            val start = startOf[e.period] ?: return@forEach
            e.teachers().forEach { t -> firstStart[t] = minOf(firstStart[t] ?: start, start) }
        }
        return staff.filter { s ->
            s.isActive && !s.isDeleted && s.id !in status && (firstStart[s.id]?.let { it <= nowMinutes } ?: false)
        }
    }

    /**
     * True when an exam paper of [classId]'s [streamId] (or of the whole exam for that stream)
     * falls on [date] and takes [period]: from the paper's start time on, or the whole day when
     * the paper or the period has no time set. A paper applies to every section.
     */
    @Suppress("UNUSED_PARAMETER")
    fun isExamPeriod(date: String, classId: Long, streamId: Long, sectionId: Long, period: Int): Boolean =
        papers.any { p ->
            p.deletedAt == null && p.examDate == date && p.streamId == streamId &&
                (p.classId == null || p.classId == classId) && run {
                    val paperStart = TimetableLive.minutesOf(p.startTime)
                    val periodEnd = endOf[period]
                    paperStart == null || periodEnd == null || periodEnd > paperStart
                }
        }

    /** "Class Stream Section" of a timetable group, leaving out names that are not known. */
    fun label(classId: Long, streamId: Long, sectionId: Long): String =
        listOfNotNull(classNames[classId], streamNames[streamId], sectionNames[sectionId]).joinToString(" ")
}

/** The masters' names, read together. */
private class Names(val classes: Map<Long, String>, val streams: Map<Long, String>, val sections: Map<Long, String>)

/**
 * [LiveInputs] of [date] (yyyy-MM-dd), emitted again whenever the timetable, covers, staff,
 * their marks for [date], the masters, the holidays or the exam timetable change.
 */
fun liveInputsFlow(
    timetableRepository: TimetableRepository,
    masterRepository: MasterRepository,
    staffRepository: StaffRepository,
    staffAttendanceRepository: StaffAttendanceRepository,
    holidayRepository: HolidayRepository,
    examModuleRepository: ExamModuleRepository,
    date: String,
): Flow<LiveInputs> {
    val weekday = LocalDate.parse(date).dayOfWeek.value
    val names = combine(masterRepository.classes(), masterRepository.allStreams(), masterRepository.sections()) { c, st, se ->
        Names(c.associate { it.id to it.name }, st.associate { it.id to it.name }, se.associate { it.id to it.name })
    }
    val timetable = combine(
        timetableRepository.observeEntries(), timetableRepository.observePeriods(), timetableRepository.observeSubstitutions(),
    ) { entries, periods, subs -> Triple(entries.filter { it.day == weekday }, periods, subs.filter { it.date == date }) }
    return combine(
        timetable,
        staffRepository.observeAll(),
        staffAttendanceRepository.observeForDate(date),
        combine(holidayRepository.observeAll(), examModuleRepository.observeAllSchedule()) { h, p -> h to p },
        names,
    ) { (entries, periods, subs), staff, marks, (holidays, papers), n ->
        val holiday = holidays.firstOrNull { it.date == date && !it.isDeleted }?.note?.ifBlank { "Holiday" }
        LiveInputs(
            date = date,
            holiday = holiday,
            staff = staff,
            status = marks.associate { it.staffId to it.status },
            entries = if (holiday != null) emptyList() else entries,
            periods = periods,
            subs = subs,
            classNames = n.classes,
            streamNames = n.streams,
            sectionNames = n.sections,
            papers = papers.filter { it.examDate == date },
        )
    }
}
