/*
 * One class/stream/section group that the timetable is made for, with its names and number of
 * active students.
 */
package com.sollelor.juniorcollege.ui.screens.timetable

/** A timetable group (used as a map key by the builder). */
data class TtGroup(
    val classId: Long,
    val streamId: Long,
    val sectionId: Long,
    val className: String,
    val streamName: String,
    val sectionName: String,
    val count: Int,
)
