/*
 * Defines the Room table of courses (e.g. "+2 Science"); streams belong to a course.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One course. */
@Entity(tableName = "courses")
data class CourseEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String = "",
    /** Cross-device id. */
    val remoteId: String? = null,
)
