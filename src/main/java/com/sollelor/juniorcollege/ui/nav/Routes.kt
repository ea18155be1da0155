/*
 * Builders for the routes that carry arguments, so that callers produce strings that fit the
 * patterns registered in the navigation graph ("change_password?forced={forced}",
 * "timetable?mode={mode}", "student_list?filter={filter}"), and the home route.
 */
package com.sollelor.juniorcollege.ui.nav

object Routes {
    /** The dashboard, where a signed-in user starts. */
    const val HOME = "dashboard"

    /** Change password; [forced] when the user must change it before going on. */
    fun changePassword(forced: Boolean): String = "change_password?forced=$forced"

    /** The timetable in a [mode] such as "view" or "cover". */
    fun timetable(mode: String): String = "timetable?mode=$mode"

    /** The student list with a [filter] such as "all", "active", "boys" or "alumni". */
    fun studentList(filter: String): String = "student_list?filter=$filter"
}
