/*
 * Defines the Room table of certificate handovers, one row per student keyed by studentId. Each
 * document (tenth, cert, marksheet, migration, clc) gets a date and a "by" text, with notes and
 * sync fields alongside.
 */
package com.sollelor.juniorcollege.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Certificate handover record, one row per student.
 * Text fields default to blank.
 */
@Entity(
    tableName = "certificate_handovers",
    indices = [Index(value = ["studentId"], unique = true)]
)
/**
 * Defaults are evaluated when an instance is built, so copy() keeps the previous updatedAt unless
 * a new value is passed.
 */
data class HandoverEntity(
    @PrimaryKey val studentId: Long,
    val tenthDate: String = "",
    val tenthBy: String = "",
    val certDate: String = "",
    val certBy: String = "",
    val marksheetDate: String = "",
    val marksheetBy: String = "",
    val migrationDate: String = "",
    val migrationBy: String = "",
    val clcDate: String = "",
    val clcBy: String = "",
    val notes: String = "",
    /** Epoch millis when this row was last written. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Cross-device id. */
    val remoteId: String? = null
)
