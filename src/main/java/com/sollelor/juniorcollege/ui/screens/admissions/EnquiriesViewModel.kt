/*
 * The enquiries list's data: every live enquiry with its class and stream names and its admission
 * session, kept current from the database, and the enquiry whose edit the list asked to open.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** One enquiry of the list with the names it is shown with. */
data class EnquiryRow(
    val e: EnquiryEntity,
    /** "Class • Stream", blank parts left out. */
    val classStream: String,
    /** Admission session of the enquiry, e.g. "2026-27"; blank when it has no enquiry date. */
    val session: String,
)

/**
 * The admission session an enquiry made on [dateIso] belongs to: the one starting that calendar
 * year ("2026-03-10" gives "2026-27"), as AdmissionSettingsRepository.defaultSession names them.
 */
fun enquirySession(dateIso: String): String {
    val y = dateIso.trim().take(4).toIntOrNull() ?: return ""
    return "$y-%02d".format((y + 1) % 100)
}

/** Enquiries for the list screen. */
class EnquiriesViewModel(
    enquiryRepository: EnquiryRepository,
    masterRepository: MasterRepository,
) : ViewModel() {

    /** Live enquiries, most recently changed first, with class/stream names and session. */
    val rows: StateFlow<List<EnquiryRow>> = combine(
        enquiryRepository.observeAll(), masterRepository.classes(), masterRepository.allStreams(),
    ) { all, classes, streams ->
        all.map { e ->
            val cs = listOfNotNull(
                classes.firstOrNull { it.id == e.classId }?.name,
                streams.firstOrNull { it.id == e.streamId }?.name,
            ).filter { it.isNotBlank() }.joinToString(" • ")
            EnquiryRow(e, cs, enquirySession(e.enquiryDate))
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _editTarget = MutableStateFlow<Long?>(null)

    /** Id of the enquiry whose edit screen is to open, until the screen has opened it. */
    val editTarget: StateFlow<Long?> = _editTarget.asStateFlow()

    /** Asks the screen to open the edit screen of enquiry [id]. */
    fun edit(id: Long) { _editTarget.value = id }

    /** The edit screen was opened. */
    fun editOpened() { _editTarget.value = null }
}
