/*
 * Builds a one-time snapshot of today's pending office work by reading each repository flow once
 * with first(), checking one condition per section and adding a CommandCenter.Item for each
 * condition that finds something. The lookups built first are the class and stream names, the
 * active students by id and the live timetable inputs. The local helpers cls and who use them, and
 * so do most later sections. The check-in, cover-period and unmarked-attendance sections run only
 * when today is neither a holiday nor a Sunday. Every other section always runs, and the report
 * sorts the gathered items by level.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.ui.screens.reports.SessionAttendance
import com.sollelor.juniorcollege.util.AbsenceStreaks
import com.sollelor.juniorcollege.util.AdmissionPipeline
import com.sollelor.juniorcollege.util.DailySummary
import com.sollelor.juniorcollege.util.TimetableLive
import com.sollelor.juniorcollege.util.TimetableLogic
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first

/**
 * Decides *what needs an office's attention*, in one place ([CommandCenter]).
 *
 * This gathers the work that is waiting — staff absences, uncovered periods,
 * unmarked attendance, consecutive absentees, low attendance, unpaid fees,
 * admissions to process, enquiries and parent follow-ups due, deletion and
 * password-reset requests, today's birthdays and notices — and returns it
 * sorted by level.
 */
class CommandCenterBuilder(private val app: SollelorApp) {

    /**
     * Because every source is read with first(), the result is a fixed snapshot rather than a live
     * stream, so a caller must call build again to see newer data.
     */
    suspend fun build(): CommandCenter.Report {
        // A single Date is captured here, so the query key below and the dateText shown in the
        // report both describe the same instant.
        val now = Date()
        // Locale.US keeps the digits ASCII, so plain string equality against stored dates works.
        // The fixed year-month-day layout is also what the substring(5, 7) and substring(8, 10)
        // calls further down depend on.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now)
        // Falls back to the default name when no college details exist or when the stored name is
        // blank.
        val college = app.masterRepository.collegeDetails().first()
            ?.name?.takeIf { it.isNotBlank() } ?: "Sollelor International Junior College"
        // These id-to-name maps feed cls. A class or stream id missing from its map is dropped by
        // listOfNotNull rather than printed.
        val classes = app.masterRepository.classes().first().associate { it.id to it.name }
        val streams = app.masterRepository.allStreams().first().associate { it.id to it.name }
        // Only active students are loaded, and the later sections key everything on studentsById.
        // As a result, streaks and low attendance for inactive students are dropped, and who()
        // returns "?" for them.
        val students = app.studentRepository.observeAllActive().first()
        val studentsById = students.associateBy { it.id }

        // Class and stream of a student, e.g. "XI Science"; empty when unknown.
        fun cls(id: Long): String = studentsById[id]?.let { s ->
            listOfNotNull(s.classId?.let { classes[it] }, s.streamId?.let { streams[it] }).joinToString(" ")
        } ?: ""

        // Student name with class in brackets, or "?" when the student is not active.
        fun who(id: Long): String = studentsById[id]?.let { s ->
            val c = cls(id)
            s.studentName + (if (c.isBlank()) "" else " ($c)")
        } ?: "?"

        // Only a non-deleted holiday row whose date equals today counts. A matching row with a
        // blank note still makes the day a holiday, which is then labelled "Holiday".
        val holidayNote = app.holidayRepository.observeAll().first()
            .firstOrNull { it.date == today && !it.isDeleted }?.note
        // A null here means a working day. A non-null value both skips the school-day sections and
        // is passed to the report for display. Sunday is read from the device calendar.
        val holiday = when {
            holidayNote != null -> holidayNote.ifBlank { "Holiday" }
            Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY -> "Sunday"
            else -> null
        }

        // Items are appended in the order of the sections below. The final sort only reorders them
        // by level.
        val items = mutableListOf<CommandCenter.Item>()
        // This single snapshot supplies the staff list, today's statuses, the timetable entries,
        // the substitutions and the staff names. The staff-away, check-in, cover and
        // staff-birthday sections all share it.
        val live = liveInputsFlow(
            app.timetableRepository, app.masterRepository, app.staffRepository,
            app.staffAttendanceRepository, app.holidayRepository,
            app.examModuleRepository, today,
        ).first()

        // ── Staff away today ─────────────────────────────────────────────────
        live.staff.filter { it.isActive && !it.isDeleted }
            .filter { live.status[it.id] == StaffAttendanceStatus.ABSENT || live.status[it.id] == StaffAttendanceStatus.LEAVE }
            .takeIf { it.isNotEmpty() }?.let { away ->
                items += CommandCenter.Item(CommandCenter.Level.ORANGE,
                    count = away.size, title = "teacher(s) absent or on leave today",
                    details = away.map { s ->
                        s.staffName + (if (live.status[s.id] == StaffAttendanceStatus.LEAVE) " (leave)" else " (absent)")
                    },
                    targetRoute = "staff_attendance")
            }

        // On a holiday or Sunday there are no periods, check-ins or daily marks to chase, so these
        // three sections are skipped.
        if (holiday == null) {
            // ── Teachers not yet checked in ──────────────────────────────────
            live.notCheckedIn(TimetableLive.today(), TimetableLive.nowMinutes()).takeIf { it.isNotEmpty() }?.let { n ->
                items += CommandCenter.Item(CommandCenter.Level.ORANGE,
                    count = n.size, title = "teacher(s) not checked in yet",
                    details = n.map { it.staffName },
                    targetRoute = "staff_attendance")
            }

            // ── Uncovered periods ────────────────────────────────────────────
            val sessions = live.entries.filter { !live.isExamPeriod(today, it.classId, it.streamId, it.sectionId, it.period) }
            // Periods that are exam periods for their class, stream and section are removed before
            // coverNeeds runs. A need whose substitution is still null is a period whose absent
            // teacher has no cover yet. Each such need becomes a line such as "P3 <label> —
            // <teacher>", or "?" when the teacher's name is unknown.
            TimetableLogic.coverNeeds(sessions, today, live.status, live.subs)
                .filter { it.substitution == null }
                .takeIf { it.isNotEmpty() }?.let { needs ->
                    items += CommandCenter.Item(CommandCenter.Level.YELLOW,
                        count = needs.size, title = "period(s) need a cover teacher",
                        details = needs.map { need ->
                            val e = need.entry
                            "P${e.period} ${live.label(e.classId, e.streamId, e.sectionId)} — ${live.staffNames[need.absentStaffId] ?: "?"}"
                        },
                        // Opens the timetable on its cover view.
                        targetRoute = Routes.timetable("cover"))
                }

            // ── Attendance not marked yet ────────────────────────────────────
            val lite = students.map {
                // Students are grouped by the cls label, so students whose class and stream are
                // both unknown share the empty label.
                DailySummary.StudentLite(it.id, cls(it.id))
            }
            // Each student id maps to true only for PRESENT and to false for any other status.
            // Students with no record for today do not appear in the map at all. The second
            // component of attendanceByGroup is shown directly as the detail lines.
            val marked = app.attendanceRepository.observeForDate(today).first()
                .associate { it.studentId to (it.status == AttendanceStatus.PRESENT) }
            DailySummary.attendanceByGroup(lite, marked).second.takeIf { it.isNotEmpty() }?.let { g ->
                items += CommandCenter.Item(CommandCenter.Level.ORANGE,
                    count = g.size, title = "class(es) attendance not marked yet",
                    details = g, targetRoute = "attendance_mark")
            }
        }

        // ── Consecutive absentees (shown even on a holiday) ──────────────────
        val streaks = AbsenceStreaks.compute(
            app.attendanceRepository.observeForDateRange(
                AbsenceStreaks.daysAgo(45),
                AbsenceStreaks.daysAgo(0),
            ).first(),
        ).filterKeys { it in studentsById }.entries
            .sortedByDescending { it.value.days }
        // The window covers the last 45 days up to today. Only active students remain, and the
        // longest streak comes first.
        if (streaks.isNotEmpty()) {
            items += CommandCenter.Item(CommandCenter.Level.RED,
                count = streaks.size, title = "student(s) absent 3+ days in a row",
                details = streaks.map { (id, s) ->
                    "${who(id)} — ${s.days} days"
                },
                targetRoute = "consecutive_absentees")
        }

        // ── Attendance below 75% (cumulative this session) ───────────────────
        SessionAttendance.observe(app.attendanceRepository, today).first()
            .filter { it.studentId in studentsById && it.total > 0 && it.present * 100.0 / it.total < 75.0 }
            .sortedBy { it.present * 100.0 / it.total }
            .takeIf { it.isNotEmpty() }?.let { low ->
                items += CommandCenter.Item(CommandCenter.Level.RED,
                    count = low.size, title = "student(s) below 75% attendance",
                    details = low.map {
                        "${who(it.studentId)} — ${Math.round(it.present * 100.0 / it.total)}%"
                    },
                    targetRoute = "at_risk_students")
            }

        // ── Fees with a balance ──────────────────────────────────────────────
        val fees = app.feeRepository.observeAllFees().first().associateBy { it.studentId }
        // A student with no paid total is treated as having paid 0.
        val paid = app.feeRepository.observePaidTotals().first().associate { it.studentId to it.paid }
        val owing = students.mapNotNull { s ->
            val f = fees[s.id]
            // The amount due is totalCourseFee plus dues, each taken as 0 when the student has no
            // fee record. For example, a fee of 40000 plus 2000 in dues minus 30000 paid leaves a
            // balance of 12000.
            val due = (f?.totalCourseFee ?: 0.0) + (f?.dues ?: 0.0)
            val p = paid[s.id] ?: 0.0
            val bal = due - p
            // Only a positive balance counts, so fully paid and overpaid students are left out.
            // The largest balance comes first.
            if (bal > 0) s.id to bal else null
        }.sortedByDescending { it.second }
        if (owing.isNotEmpty()) {
            // The title shows the sum of all balances. "%,.0f" groups digits using the default
            // locale and drops decimals, so 12000.0 prints as "12,000".
            val total = owing.sumOf { it.second }
            items += CommandCenter.Item(CommandCenter.Level.ORANGE,
                count = owing.size,
                title = "student(s) with fees pending (₹${String.format("%,.0f", total)})",
                details = owing.map { (id, bal) ->
                    "${who(id)} — ₹${String.format("%,.0f", bal)}"
                },
                targetRoute = "fees_defaulters")
        }

        // ── Admissions to process ────────────────────────────────────────────
        val pipeline = AdmissionPipeline.pending(
            app.enquiryRepository.observeAll().first(),
            EnquiryRepository.today(),
            app.admissionSettingsRepository.observe().first(),
        )
        // Only a count is shown here, with no detail lines. The pipeline screen lists the
        // admissions themselves.
        if (pipeline.total > 0) {
            items += CommandCenter.Item(CommandCenter.Level.YELLOW,
                count = pipeline.total, title = "admission(s) need action",
                details = emptyList(), targetRoute = "admission_pipeline")
        }

        // ── Enquiry + parent follow-ups due ──────────────────────────────────
        val enquiries = app.enquiryRepository.observeFollowUpsDueCount().first()
        // Both follow-up sections show only a count from their repository and add an item only
        // when that count is positive.
        if (enquiries > 0) items += CommandCenter.Item(CommandCenter.Level.YELLOW,
            count = enquiries, title = "enquiry follow-up(s) due", details = emptyList(), targetRoute = "enquiries")
        val parents = app.contactLogRepository.observeFollowUpsDueCount().first()
        if (parents > 0) items += CommandCenter.Item(CommandCenter.Level.YELLOW,
            count = parents, title = "parent follow-up(s) due", details = emptyList(), targetRoute = "follow_ups")

        // ── Requests waiting on the office ───────────────────────────────────
        val requests = app.deleteRequestRepository.observeAll().first().filter { it.status == "PENDING" && !it.isDeleted }
        // Pending, non-deleted requests are split by tableName. Rows marked "password_reset" go to
        // user management at ORANGE level.
        requests.filter { it.tableName == "password_reset" }.takeIf { it.isNotEmpty() }?.let { resets ->
            items += CommandCenter.Item(CommandCenter.Level.ORANGE,
                count = resets.size, title = "password reset request(s)",
                details = resets.map { it.label }, targetRoute = "user_management")
        }
        // Every other pending request is treated as a delete request. It has no targetRoute
        // because it is handled on the Dashboard.
        requests.filter { it.tableName != "password_reset" }.takeIf { it.isNotEmpty() }?.let { dels ->
            items += CommandCenter.Item(CommandCenter.Level.YELLOW,
                count = dels.size, title = "delete request(s) waiting (on the Dashboard)",
                details = dels.map { it.label }, targetRoute = null)
        }

        // ── Who to congratulate ──────────────────────────────────────────────
        app.studentRepository.birthdaysToday().first().takeIf { it.isNotEmpty() }?.let { kids ->
            items += CommandCenter.Item(CommandCenter.Level.INFO,
                count = kids.size, title = "student birthday(s) today 🎂",
                details = kids.map { who(it.id) }, targetRoute = null)
        }
        // Month and day are cut from fixed positions in the year-month-day key, giving for example
        // "03" and "07". These are then matched by birthdayOn.
        val month = today.substring(5, 7); val day = today.substring(8, 10)
        live.staff.filter { it.isActive && !it.isDeleted && it.birthdayOn(month, day) }
            .takeIf { it.isNotEmpty() }?.let { staff ->
                items += CommandCenter.Item(CommandCenter.Level.INFO,
                    count = staff.size, title = "staff birthday(s) today 🎂",
                    details = staff.map { it.staffName }, targetRoute = null)
            }

        // ── Notices dated today ──────────────────────────────────────────────
        app.noticeRepository.observeLatest(10).first()
            .filter { !it.isDeleted && it.noticeDate == today }.takeIf { it.isNotEmpty() }?.let { notices ->
                items += CommandCenter.Item(CommandCenter.Level.INFO,
                    count = notices.size, title = "notice(s) for today",
                    details = notices.map { it.title }, targetRoute = "notices")
            }

        // Levels sort ascending by ordinal. Because sortedWith is stable, items that share a level
        // keep their section order. dateText uses English day and month abbreviations whatever the
        // device locale.
        return CommandCenter.Report(
            college = college,
            dateText = SimpleDateFormat("EEE, dd-MMM-yyyy", Locale.ENGLISH).format(now),
            holiday = holiday,
            items = items.sortedWith(compareBy { it.level.ordinal }),
        )
    }
}
