/*
 * Defines the Room table of academic years (sessions), e.g. "2024-25"; one may be the current one.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One academic year. [label] is its name as shown, e.g. "2024-25". */
@Entity(tableName = "academic_years")
data class AcademicYearEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val label: String = "",
    /** True for the session in progress. */
    val isCurrent: Boolean = false,
    /** Cross-device id. */
    val remoteId: String? = null,
)
