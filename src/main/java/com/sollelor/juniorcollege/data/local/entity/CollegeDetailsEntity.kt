/*
 * Defines the single-row Room table with the college's name and contact details, printed on
 * reports, certificates and letters.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** The college's details; one row with [id] 1. Null fields fall back to printed defaults. */
@Entity(tableName = "college_details")
data class CollegeDetailsEntity(
    @PrimaryKey val id: Long = 1,
    val name: String? = null,
    val address: String? = null,
    val phone: String? = null,
    val email: String? = null,
)
