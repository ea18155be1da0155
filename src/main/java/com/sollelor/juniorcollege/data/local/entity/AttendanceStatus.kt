/*
 * The mark a student gets for one day.
 */
package com.sollelor.juniorcollege.data.local.entity

/** Student attendance for one day; stored by name. */
enum class AttendanceStatus { PRESENT, ABSENT }
