/*
 * The small rules and click handlers of the enquiries list: whether a follow-up is due, whether an
 * enrolled enquiry still waits to be migrated, the short code a card shows, the list's filter, and
 * what a card and its Call and Edit buttons do.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import android.content.Context
import android.widget.Toast
import androidx.navigation.NavController
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import com.sollelor.juniorcollege.util.ContactActions

/** True when [e] is still open and its follow-up day is [today] (yyyy-MM-dd) or earlier. */
fun isDue(today: String, e: EnquiryEntity): Boolean =
    e.followUpDate.isNotBlank() && e.followUpDate <= today && EnquiryStatus.isOpen(e.status)

/** True when [e] is enrolled but no student has been made from it yet. */
fun notMigrated(e: EnquiryEntity): Boolean =
    EnquiryStatus.normalize(e.status) == EnquiryStatus.ENROLLED && e.admittedAdmissionNo.isBlank()

/** The short code a card shows, e.g. "ENQ-0007". */
fun enquiryCode(e: EnquiryEntity): String = "ENQ-%04d".format(e.id)

/**
 * The rows the list shows: those of the [special] filter ("due", "notMigrated", "docs" = in
 * [docsLate]), of stage [status], and matching [query] in name, father, mobile, address or code.
 */
fun filterEnquiries(
    rows: List<EnquiryRow>,
    special: String?,
    status: String?,
    query: String,
    today: String,
    docsLate: Set<Long>,
): List<EnquiryRow> {
    val q = query.trim()
    return rows.filter { r ->
        val e = r.e
        when (special) {
            "due" -> isDue(today, e)
            "notMigrated" -> notMigrated(e)
            "docs" -> e.id in docsLate
            else -> true
        } && (status == null || EnquiryStatus.normalize(e.status) == status) &&
            (q.isEmpty() || listOf(e.studentName, e.fatherName, e.mobile, e.address, enquiryCode(e))
                .any { it.contains(q, ignoreCase = true) })
    }
}

/** Lazy-list key of a row: the enquiry id. */
internal fun enquiryKey(row: EnquiryRow): Any = row.e.id

/** Tapping a card opens the admission form of its enquiry. */
internal fun enquiryCardClick(navController: NavController, e: EnquiryEntity): () -> Unit =
    { navController.navigate("admission_form/${e.id}") }

/** Call: dials the enquiry's mobile (or second number); tells when it has none. */
internal fun enquiryCallClick(context: Context, e: EnquiryEntity): () -> Unit = {
    val phone = e.mobile.ifBlank { e.mobile2 }
    if (phone.isBlank()) Toast.makeText(context, "No phone number for ${e.studentName}", Toast.LENGTH_SHORT).show()
    else ContactActions.call(context, phone)
}

/** Edit: asks the list (through [viewModel]) to open the enquiry's edit screen. */
@Suppress("UNUSED_PARAMETER")
internal fun enquiryEditClick(e: EnquiryEntity, context: Context, viewModel: EnquiriesViewModel, userName: String): () -> Unit =
    { viewModel.edit(e.id) }
