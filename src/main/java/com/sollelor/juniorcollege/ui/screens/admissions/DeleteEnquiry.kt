/*
 * Deletes the enquiry's stored row, then hides the delete dialog and leaves the screen.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity

/** Deletes the enquiry, hides the delete dialog and leaves the form. */
internal suspend fun deleteEnquiry(
    app: SollelorApp,
    initial: EnquiryEntity,
    onDone: () -> Unit,
    showDelete: MutableState<Boolean>,
) {
    app.enquiryRepository.delete(initial)
    // Reached only if the delete did not throw.
    showDelete.value = false; onDone()
}
