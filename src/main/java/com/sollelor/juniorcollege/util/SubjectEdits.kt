/*
 * Remembers, on this device, which students had their subject list edited here and when, so a
 * sync can tell a local choice from an older copy in the cloud.
 */
package com.sollelor.juniorcollege.util

import android.content.Context

/** Local "subject list edited" marks, one per student, in private SharedPreferences. */
object SubjectEdits {
    private const val PREFS = "sollelor_subject_edits"

    /** Marks [studentId]'s subject list as edited now (epoch millis under the student's id). */
    fun markChanged(ctx: Context, studentId: Long) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putLong(studentId.toString(), System.currentTimeMillis()).apply()
    }
}
