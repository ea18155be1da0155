/*
 * Defines the Room table of certificate handovers, one row per student keyed by studentId. Each
 * document (tenth, cert, marksheet, migration, clc, dl, krgi saral id) gets a date and a "to"/"by"
 * text, with the staff who handed over, notes and sync fields alongside.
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
    val tenthGivenDate: String = "",
    val tenthGivenTo: String = "",
    val certDate: String = "",
    val certBy: String = "",
    val marksheetGivenDate: String = "",
    val marksheetGivenTo: String = "",
    val migrationDate: String = "",
    val migrationBy: String = "",
    val clcGivenDate: String = "",
    val clcGivenTo: String = "",
    val notes: String = "",
    /** Epoch millis when this row was last written. */
    val updatedAt: Long = System.currentTimeMillis(),
    /** Cross-device id. */
    val remoteId: String? = null,
    val dlGivenDate: String = "",
    val dlGivenTo: String = "",
    val krgiSaralIdGivenDate: String = "",
    val krgiSaralIdGivenTo: String = "",
    /** Staff member who handed the documents over. */
    val handedBy: String = ""
)
