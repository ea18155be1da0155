/*
 * Which screens a signed-in user may open. A role is given a set of module keys ("students",
 * "attendance", "exams", "fees", "timetable", "admissions", "records", "staff", "notices",
 * "reports", "whatsapp"); each route belongs to at most one module, a few routes are for
 * administrators only, and the rest (dashboard, own account, help, a staff member's own day) are
 * open to everyone. Administrators may open every route. The drawer, Batch in a Box and the
 * reports list all ask here before offering a route.
 */
package com.sollelor.juniorcollege.util

object Modules {

    /** Routes only an administrator may open, by route name (the part before '/' or '?'). */
    private val ADMIN_ONLY = setOf(
        "user_management", "master_settings", "backup", "csv_import", "activity_log",
        "promotion", "recycle_bin",
    )

    /** The module each module-bound route belongs to, by route name. */
    private val MODULE_OF: Map<String, String> = buildMap {
        fun bind(module: String, vararg routes: String) {
            for (r in routes) put(r, module)
        }
        bind(
            "students", "student_list", "student_add", "student_edit", "student_profile",
            "student_subjects", "student_documents", "student_contact_log", "passport_photos",
            "photo_mode", "duplicate_students", "search", "id_cards", "student_certificate",
            "data_quality", "batch_box", "report_student_table",
        )
        bind(
            "attendance", "attendance_mark", "attendance_day_list", "attendance_report",
            "attendance_monthly", "attendance_defaulters", "consecutive_absentees", "follow_ups",
            "student_attendance_history", "monthly_parent_report", "parent_contacts",
        )
        bind(
            "exams", "exam_hub", "exam_timetable", "exam_admit_cards", "seating_plan",
            "subject_management", "exam_result_sheet", "exam_analysis", "class_marks_entry",
            "student_exams", "student_exam_marks", "board_exam_readiness", "form_fillup_report",
            "form_fillup_tab", "marks_tracker", "board_results", "at_risk_students", "invigilation",
        )
        bind("fees", "student_fees", "fees_defaulters", "fee_collection", "scholarships")
        bind("timetable", "timetable", "teacher_workload")
        bind("admissions", "enquiries", "enquiry_edit", "admission_form", "admission_pipeline")
        bind(
            "records", "docs_out", "handover", "alumni", "certificate_register",
            "certificate_report", "merit_certificates",
        )
        bind(
            "staff", "staff_directory", "staff_attendance", "staff_reports",
            "staff_attendance_history", "staff_letters",
        )
        bind("notices", "notices", "events", "event_add", "event_edit", "event_detail", "holidays", "achievements")
        bind("reports", "reports", "daily_summary", "annual_report")
    }

    /** The route name of a pattern or a filled route: "student_fees/{studentId}" and "student_fees/7" both give "student_fees". */
    fun routeName(route: String): String = route.substringBefore('?').substringBefore('/')

    /**
     * True when a user may open [route] (a registered pattern or a filled route): always for an
     * administrator; otherwise not for admin-only routes, and for a module-bound route only when
     * its module is in [modules].
     */
    fun allowedRoute(route: String, isAdmin: Boolean, modules: Set<String>): Boolean {
        if (isAdmin) return true
        val name = routeName(route)
        if (name in ADMIN_ONLY) return false
        val module = MODULE_OF[name] ?: return true
        return module in modules
    }
}
