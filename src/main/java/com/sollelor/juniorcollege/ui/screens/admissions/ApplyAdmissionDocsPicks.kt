/*
 * Applies the document checklist picks to the stored form JSON, saves it, copies the result into
 * docsJson and hides the panel. Nothing is caught, so a failed read or save propagates and leaves
 * the panel shown.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.util.AdmissionDocs

/** Persists the checklist selection chosen in the documents dialog and
 *  closes the panel. */
internal suspend fun applyAdmissionDocsPicks(
    app: SollelorApp,
    initial: EnquiryEntity,
    picks: Map<String, String>,
    userName: String,
    docsOpened: Map<String, String>,
    docsJson: MutableState<String>,
    showDocs: MutableState<Boolean>,
) {
    // Falls back to the screen's initial copy if no stored row is found.
    val latest = app.enquiryRepository.get(initial.id) ?: initial
    val newFormJson = AdmissionDocs
        .applyPicks(latest.formJson, picks, userName, docsOpened)
    app.enquiryRepository.save(latest.copy(formJson = newFormJson))
    docsJson.value = newFormJson
    showDocs.value = false
}
