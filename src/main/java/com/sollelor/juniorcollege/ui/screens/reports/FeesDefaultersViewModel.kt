/*
 * State behind the fees defaulters report: every active student with a fee balance still owed
 * (course fee plus dues, less live payments), grouped by class and stream, biggest groups first.
 * The groups follow the database as students, fees and payments change.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.FeeRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.ContactActions
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** One student who owes [balance]. */
data class DefaulterRow(
    val studentId: Long,
    val rollNo: String,
    val name: String,
    val mobile: String,
    val className: String,
    val streamName: String,
    val balance: Double,
)

/** The defaulters of one class and stream, titled [label]. */
data class DefaulterGroup(val label: String, val rows: List<DefaulterRow>) {
    /** What the group owes in all. */
    val subtotal: Double get() = rows.sumOf { it.balance }
}

/** Fee balances owed, grouped by class and stream. */
class FeesDefaultersViewModel(
    studentRepository: StudentRepository,
    feeRepository: FeeRepository,
    masterRepository: MasterRepository,
) : ViewModel() {
    /** The groups of students who owe fees, largest total first. */
    val groups: StateFlow<List<DefaulterGroup>> = combine(
        studentRepository.observeAllActive(), feeRepository.observeAllFees(), feeRepository.observePaidTotals(),
        masterRepository.classes(), masterRepository.allStreams(),
    ) { s, f, p, c, st -> buildDefaulterGroups(s, f, p, c, st) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
}

/** Opens WhatsApp to [phone] with [message]; false when there is no number or no WhatsApp. */
fun sendWhatsApp(context: Context, phone: String, message: String): Boolean =
    phone.isNotBlank() && ContactActions.openWhatsApp(context, phone, message)
