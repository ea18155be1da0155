/*
 * The wording of the college's letters. Student letters (to a parent, admission confirmation, fee
 * reminder, attendance warning) and the leave approval come back as a title and a body that are
 * printed as a certificate page. Staff letters (appointment, relieving, salary, no-objection,
 * experience) come back as a FormalDoc - addressee, subject, salutation and paragraphs - which
 * FormalLetter lays out. Date helpers turn entered dates into "5th June 2024" or "05-06-2024" and
 * count the days of a leave.
 */
package com.sollelor.juniorcollege.util

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/** Texts of office letters and staff letters. */
object Letters {

    /** A letter printed as one page: its title and body. */
    data class Letter(val title: String, val body: String)

    /** A formal staff letter, laid out by [FormalLetter.buildDocument]. */
    data class FormalDoc(
        val college: String,
        val collegeAddress: String,
        val title: String,
        val date: String,
        val to: List<String>,
        val subject: String,
        val salutation: String,
        val paragraphs: List<String>,
        val closing: String,
        val signer: List<String>,
    )

    // ── Student letters ──────────────────────────────────────────────────

    /** A letter to the parent about [matter] (or the typed [custom] text). */
    fun parentLetter(collegeName: String, studentName: String, forLine: String, inClass: String, matter: String, custom: String): Letter {
        val text = listOf(matter, custom).filter { it.isNotBlank() }.joinToString(" ")
        return Letter("Letter to Parent",
            "Dear Parent / Guardian,\n" +
                "This is to inform you about your ward $forLine, studying in $inClass of $collegeName. " +
                (if (text.isNotBlank()) text.trimEnd('.') + ". " else "") +
                "You are requested to meet the Principal at the college office at the earliest regarding $studentName.")
    }

    /** Confirms the admission of the student in [inClass] for the session [year]. */
    fun admissionConfirmation(forLine: String, inClass: String, year: String, joiningDate: String, admitterPost: String): Letter =
        Letter("Admission Confirmation",
            "This is to confirm that $forLine, has been admitted to $inClass of this college for the academic year $year" +
                (if (joiningDate.isNotBlank()) " and joined the college on $joiningDate" else "") + "." +
                (if (admitterPost.isNotBlank()) " The admission has been approved by the $admitterPost." else ""))

    /** Reminds the parent of the fee [balance] still payable. */
    fun feeReminder(collegeName: String, studentName: String, forLine: String, inClass: String, balance: Double, custom: String): Letter =
        Letter("Fee Reminder",
            "Dear Parent / Guardian,\n" +
                "This is to remind you that an amount of Rs ${rupees(balance)} is outstanding towards the fees of your ward " +
                "$forLine, studying in $inClass of $collegeName. You are requested to clear the dues of $studentName " +
                "at the college office at the earliest." + (if (custom.isNotBlank()) " " + custom.trim() else ""))

    /** Warns the parent that attendance is [pct]% ([present] of [total] days). */
    fun attendanceWarning(collegeName: String, studentName: String, forLine: String, inClass: String, pct: Int, present: Int, total: Int, custom: String): Letter =
        Letter("Attendance Warning",
            "Dear Parent / Guardian,\n" +
                "This is to bring to your notice that the attendance of your ward $forLine, studying in $inClass of " +
                "$collegeName, is $pct% ($present of $total working days), which is below the required 75%. " +
                "A student with short attendance may not be allowed to appear in the examinations. Please ensure that " +
                "$studentName attends classes regularly." + (if (custom.isNotBlank()) " " + custom.trim() else ""))

    /** Grants a staff member's leave of [days] day(s). */
    fun leaveApproval(honorific: String, name: String, post: String, leaveType: String, fromDisplay: String, toDisplay: String, days: Int, reason: String): Letter =
        Letter("Leave Approval",
            "This is to certify that $honorific $name" + (if (post.isNotBlank()) ", $post of this college," else "") +
                " has been granted ${leaveType.ifBlank { "leave" }} from $fromDisplay to $toDisplay " +
                "($days day${if (days == 1) "" else "s"})" + (if (reason.isNotBlank()) " on account of $reason" else "") + ".")

    // ── Dates ────────────────────────────────────────────────────────────

    /** Days from [fromIso] to [toIso], both counted: 2024-06-01 to 2024-06-03 gives 3; unreadable or reversed dates give 0. */
    fun days(fromIso: String, toIso: String): Int {
        val a = parse(fromIso) ?: return 0
        val b = parse(toIso) ?: return 0
        val n = ChronoUnit.DAYS.between(a, b).toInt() + 1
        return if (n < 1) 0 else n
    }

    /** "2024-06-05" gives "5th June 2024"; blank gives ""; text that is not a date is returned as it is. */
    fun longDate(iso: String): String {
        val d = parse(iso) ?: return iso.trim()
        val day = d.dayOfMonth
        val suffix = if (day in 11..13) "th" else when (day % 10) { 1 -> "st"; 2 -> "nd"; 3 -> "rd"; else -> "th" }
        return "$day$suffix " + d.format(DateTimeFormatter.ofPattern("MMMM yyyy", java.util.Locale.ENGLISH))
    }

    /** "2024-06-05" gives "05-06-2024"; blank gives ""; text that is not a date is returned as it is. */
    fun numericDate(iso: String): String = parse(iso)?.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) ?: iso.trim()

    /** Reads yyyy-MM-dd, dd-MM-yyyy or dd/MM/yyyy. */
    internal fun parse(s: String): LocalDate? {
        val t = s.trim()
        if (t.isEmpty()) return null
        for (p in listOf("yyyy-MM-dd", "dd-MM-yyyy", "dd/MM/yyyy", "d-M-yyyy", "d/M/yyyy")) {
            try { return LocalDate.parse(t, DateTimeFormatter.ofPattern(p)) } catch (e: Exception) { }
        }
        return null
    }

    // ── Staff letters ────────────────────────────────────────────────────

    /** Appointment letter to [name] as [staffType] from [joiningDate]. */
    fun appointmentFormal(
        college: String, collegeAddress: String, mr: String, name: String, postApplied: String, staffType: String,
        subject: String, joiningDate: String, training: Int, pay: String, terms: String,
    ): FormalDoc {
        val who = "$mr $name".trim()
        val paras = ArrayList<String>()
        paras += "With reference to your application" + (if (postApplied.isNotBlank()) " for the post of $postApplied" else "") +
            " and the interview held thereafter, we are pleased to appoint you as $staffType" +
            (if (subject.isNotBlank()) " ($subject)" else "") + " in $college" +
            (if (joiningDate.isNotBlank()) " with effect from $joiningDate" else "") + "."
        if (training > 0) paras += "You will be on training for a period of $training month${if (training == 1) "" else "s"} from the date of joining."
        if (pay.isNotBlank()) paras += "You will be paid ${if (pay.any { it.isLetter() }) pay else "Rs $pay"} per month."
        terms.lines().map { it.trim() }.filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }?.let { t ->
            paras += "Terms and conditions:\n" + t.mapIndexed { i, line -> "${i + 1}. $line" }.joinToString("\n")
        }
        paras += "Please report to the Principal on the date of joining with your original certificates."
        return FormalDoc(college, collegeAddress, "Appointment Letter", longDate(LocalDate.now().toString()),
            listOf("To", who), "Appointment as $staffType", "Dear $who,", paras, "Yours faithfully,", listOf("Principal", college))
    }

    /** Relieving letter: [name] worked as [staffType] from [joiningDate] to [relievingDate]. */
    fun relievingFormal(
        college: String, collegeAddress: String, mr: String, name: String, fathers: String, staffType: String,
        joiningDate: String, relievingDate: String, issueDate: String,
    ): FormalDoc {
        val (he, his) = pronouns(mr, "")
        val paras = listOf(
            "This is to certify that $mr $name" + (if (fathers.isNotBlank()) ", $fathers," else "") +
                " worked in $college as $staffType" + (if (joiningDate.isNotBlank()) " from $joiningDate" else "") +
                " to $relievingDate.",
            (if (issueDate.isNotBlank()) "Consequent upon the acceptance of $his resignation dated $issueDate, " else "") +
                "${if (issueDate.isNotBlank()) he.lowercase() else he} has been relieved of $his duties on $relievingDate.",
            "We wish ${if (his == "her") "her" else "him"} all success in future.",
        )
        return FormalDoc(college, collegeAddress, "Relieving Letter", longDate(LocalDate.now().toString()),
            emptyList(), "", "", paras, "", listOf("Principal", college))
    }

    /** Salary certificate stating [salary] per month. */
    fun salaryFormal(
        college: String, collegeAddress: String, mr: String, name: String, relation: String, fathersName: String,
        staffType: String, joiningDate: String, salary: Long, purpose: String,
    ): FormalDoc {
        val (_, his) = pronouns(mr, "")
        val paras = listOf(
            "This is to certify that $mr $name${kin(relation, fathersName)} is working in $college as $staffType" +
                (if (joiningDate.isNotBlank()) " since $joiningDate" else "") + ".",
            "${his.replaceFirstChar { it.uppercase() }} present gross salary is Rs ${rupees(salary.toDouble())} per month.",
            "This certificate is issued on request" + (if (purpose.isNotBlank()) " for the purpose of $purpose" else "") + ".",
        )
        return FormalDoc(college, collegeAddress, "Salary Certificate", longDate(LocalDate.now().toString()),
            emptyList(), "", "", paras, "", listOf("Principal", college))
    }

    /** No-objection certificate for [purpose]. */
    fun nocFormal(
        college: String, collegeAddress: String, mr: String, name: String, relation: String, fathersName: String,
        staffType: String, joiningDate: String, purpose: String,
    ): FormalDoc {
        val (_, his) = pronouns(mr, "")
        val paras = listOf(
            "This is to certify that $mr $name${kin(relation, fathersName)} is working in $college as $staffType" +
                (if (joiningDate.isNotBlank()) " since $joiningDate" else "") + ".",
            "The college has no objection to $his " + purpose.ifBlank { "request" }.trimEnd('.') + ".",
        )
        return FormalDoc(college, collegeAddress, "No Objection Certificate", longDate(LocalDate.now().toString()),
            emptyList(), "", "", paras, "", listOf("Principal", college))
    }

    /** Experience certificate for service from [joiningDate] to [relievingDate] (blank: till date). */
    fun experienceFormal(
        college: String, collegeAddress: String, mr: String, name: String, relation: String, fathersName: String,
        dobLong: String, gender: String, staffType: String, subject: String, currentClass: String,
        joiningDate: String, relievingDate: String,
    ): FormalDoc {
        val (he, his) = pronouns(mr, gender)
        val paras = listOf(
            "This is to certify that $mr $name${kin(relation, fathersName)}" +
                (if (dobLong.isNotBlank()) " (date of birth $dobLong)" else "") +
                " has worked in $college as $staffType" + (if (subject.isNotBlank()) " in $subject" else "") +
                (if (currentClass.isNotBlank()) ", teaching $currentClass," else "") +
                " from $joiningDate to ${relievingDate.ifBlank { "date" }}.",
            "During this period $his work and conduct were found to be good. $he is sincere and hard-working.",
            "We wish ${if (his == "her") "her" else "him"} all success in future.",
        )
        return FormalDoc(college, collegeAddress, "Experience Certificate", longDate(LocalDate.now().toString()),
            emptyList(), "", "", paras, "", listOf("Principal", college))
    }

    /** ", S/o Ramesh Kumar," or "" when there is no name. */
    private fun kin(relation: String, name: String) =
        if (name.isBlank()) "" else ", ${relation.ifBlank { "child of" }} $name,"

    /** ("He", "his") or ("She", "her"), from the honorific or a gender text. */
    private fun pronouns(mr: String, gender: String): Pair<String, String> {
        val female = mr.trim().lowercase().trimEnd('.') in setOf("ms", "mrs", "miss", "smt", "kumari") ||
            gender.trim().lowercase().startsWith("f")
        return if (female) "She" to "her" else "He" to "his"
    }

    /** 125000.0 gives "1,25,000"; paise are dropped. */
    internal fun rupees(v: Double): String {
        val s = Math.round(v).toString()
        val neg = s.startsWith("-"); val d = s.removePrefix("-")
        if (d.length <= 3) return s
        val head = d.dropLast(3); val tail = d.takeLast(3)
        val grouped = head.reversed().chunked(2).joinToString(",").reversed()
        return (if (neg) "-" else "") + "$grouped,$tail"
    }
}
