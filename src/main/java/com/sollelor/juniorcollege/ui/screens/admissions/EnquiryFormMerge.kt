/*
 * How the enquiry form's edits meet the stored copy on save: the new note goes on top of the log,
 * lines noted elsewhere meanwhile are kept, and the admission stamp always comes from storage;
 * scanned form answers are laid over the stored form JSON.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.util.EnquiryMerge
import org.json.JSONObject

/**
 * The edited [toSave] with the typed [newNote] appended (by [userName]) and the note lines of
 * [latest] kept, carrying the admission stamp of [latest] (or of [initial] when nothing is stored).
 */
internal fun enquiryFormOnLatest(
    userName: String,
    initial: EnquiryEntity,
    newNote: MutableState<String>,
    toSave: EnquiryEntity,
    latest: EnquiryEntity?,
): EnquiryEntity {
    val noted = if (newNote.value.isNotBlank()) EnquiryRepository.appendNote(toSave.notes, userName, newNote.value.trim()) else toSave.notes
    val base = latest ?: initial
    return toSave.copy(
        notes = if (latest == null) noted else EnquiryMerge.mergeNotes(noted, latest.notes),
        admittedAdmissionNo = base.admittedAdmissionNo,
        admittedOn = base.admittedOn,
    )
}

/** [baseJson] with the scanned answers of [scanExtras] (a JSON object) laid over it. */
internal fun enquiryFormWithScan(scanExtras: MutableState<String>, baseJson: String?): String {
    if (scanExtras.value.isBlank()) return baseJson.orEmpty()
    val merged = JSONObject(baseJson?.ifBlank { null } ?: "{}")
    val scan = JSONObject(scanExtras.value)
    scan.keys().forEach { merged.put(it, scan.get(it)) }
    return merged.toString()
}
