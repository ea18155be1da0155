/*
 * One cover arrangement: on a date, in one period of a class/stream/section, a substitute takes
 * the place of the absent teacher.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A substitute teacher covering one period on one day. */
@Entity(tableName = "substitutions", indices = [Index("date")])
data class SubstitutionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    /** Day of the cover, yyyy-MM-dd. */
    val date: String,
    val period: Int,
    val classId: Long,
    val streamId: Long,
    val sectionId: Long,
    val originalStaffId: Long,
    val substituteStaffId: Long,
    val note: String = "",
    /** Name of the user who arranged it. */
    val createdBy: String = "",
    val updatedAt: Long = System.currentTimeMillis(),
    val remoteId: String? = null,
)
