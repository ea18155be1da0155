/*
 * Holds one passed-out student's display row, with the stream name, passing year and board text
 * already resolved, and derives the Result column from the board text or the manual record.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.AlumniEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/**
 * Built in AlumniViewModel, so the row itself does no lookups.
 */
data class AlumniRow(
    val student: StudentEntity,
    val stream: String,
    /** Effective passing year: alumni override → board exam year → admission-session year. */
    val passingYear: String,
    val record: AlumniEntity?,
    /** Board result text from the exam result, or "" when there is none. */
    val board: String,
) {
    /**
     * What to show in the Result column. The board outcome wins when it is not blank;
     * otherwise fall back to the manual record's text. Empty when neither is known.
     */
    val result: String
        get() = board.ifBlank { record?.boardResult ?: "" }
}
