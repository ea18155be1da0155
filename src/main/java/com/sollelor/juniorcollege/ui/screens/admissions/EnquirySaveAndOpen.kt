/*
 * Merges the edits onto the stored enquiry, adds the scan extras to the form JSON, saves, then
 * opens the application form by id. Errors go to the error state, and the busy flag is always
 * cleared.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity

/**
 * Save-and-fill-form variant: merges the edits onto the stored enquiry, saves
 * it, then navigates to the formal application form via [onOpenForm].
 */
internal suspend fun saveEnquiryAndOpen(
    app: SollelorApp,
    toSave: EnquiryEntity,
    onOpenForm: (Long) -> Unit,
    userName: String,
    initial: EnquiryEntity,
    newNote: MutableState<String>,
    scanExtras: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val latest = app.enquiryRepository.get(toSave.id)
        val merged = enquiryFormOnLatest(userName, initial, newNote, toSave, latest)
        // The stored row's JSON is preferred, so JSON saved by other screens since this form
        // opened is kept.
        val baseJson = latest?.formJson ?: toSave.formJson
        app.enquiryRepository.save(
            merged.copy(formJson = enquiryFormWithScan(scanExtras, baseJson)),
        )
        // Navigation happens only after the save succeeds; a throw skips it.
        onOpenForm(toSave.id)
    } catch (e: Exception) {
        error.value = "Could not save: ${e.message ?: e.toString()}"
    } finally {
        busy.value = false
    }
}
