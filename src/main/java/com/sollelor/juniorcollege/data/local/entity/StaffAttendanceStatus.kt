/*
 * The mark a member of staff gets for one day.
 */
package com.sollelor.juniorcollege.data.local.entity

/** Staff attendance for one day; stored by name. */
enum class StaffAttendanceStatus { PRESENT, ABSENT, LEAVE }
