/*
 * Saves an edited enquiry and then calls back to close the screen, merging the edits onto the
 * stored copy and adding the scan extras to the form JSON before saving. Failures go to the error
 * state rather than propagating.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity

/**
 * Counterpart of [saveEnquiryAndOpen] that calls [onDone] after saving instead
 * of opening the application form. New enquiries skip the lookup of the stored
 * copy.
 */
internal suspend fun saveEnquiryAndClose(
    isNew: Boolean,
    app: SollelorApp,
    toSave: EnquiryEntity,
    onDone: () -> Unit,
    userName: String,
    initial: EnquiryEntity,
    newNote: MutableState<String>,
    scanExtras: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // A new enquiry has no stored row yet, so latest stays null and no repository read is
        // made.
        val latest = if (isNew) null else app.enquiryRepository.get(toSave.id)
        val merged = enquiryFormOnLatest(userName, initial, newNote, toSave, latest)
        // The stored row's JSON is the base when a row exists; otherwise the edited copy's JSON is
        // used.
        val baseJson = latest?.formJson ?: toSave.formJson
        app.enquiryRepository.save(
            merged.copy(formJson = enquiryFormWithScan(scanExtras, baseJson)),
        )
        onDone()
    } catch (e: Exception) {
        // Surface the failure on the form instead of crashing.
        error.value = "Could not save: ${e.message ?: e.toString()}"
    } finally {
        // Cleared on success and failure alike.
        busy.value = false
    }
}
