/*
 * Backs one student's fees screen. It turns the repositories' live student, payment and
 * fee-summary data into state flows, and loads the college and class names once at start. Saving
 * the fee, adding a payment and deleting a payment each run in viewModelScope. Adding and deleting
 * first pass a YearLock check, and add failures show in paymentError until cleared. The shared
 * flows stop listening five seconds after the last subscriber leaves.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.FeeRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.SyncSoon
import com.sollelor.juniorcollege.util.YearLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class StudentFeesViewModel(
    private val studentRepository: StudentRepository,
    private val feeRepository: FeeRepository,
    private val masterRepository: MasterRepository,
    private val studentId: Long,
) : ViewModel() {

    /** Student details, kept live so an edit to the student reflects here. */
    val student = studentRepository.observeById(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /** College name and address. Starts with default values; the stored college
     *  details replace whichever of the two they provide. */
    val college = MutableStateFlow(
        "SAMPLE ACADEMY" to "Sample Town"
    )

    /** Class name resolved from the student's class id. Empty if the student has
     *  no class or the class is not found. */
    val className = MutableStateFlow("")

    init {
        viewModelScope.launch {
            // The details are read once, not observed, and a null name or address keeps the
            // default shown above.
            masterRepository.collegeDetails().first()?.let { c ->
                college.value = (c.name ?: college.value.first) to (c.address ?: college.value.second)
            }
            // The class id is converted to Long to match class ids, and a missing student, a
            // missing class id or no matching class all give an empty string.
            className.value = studentRepository.getById(studentId)?.classId?.let { cid ->
                masterRepository.classes().first().find { it.id == cid.toLong() }?.name
            }.orEmpty()
        }
    }

    val payments = feeRepository.observePayments(studentId)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A missing fee header counts as zero, so with no fee saved and 1500.0 paid, totalFee and dues
     * are 0.0 and paidTotal is 1500.0.
     */
    val ui: StateFlow<FeesUiState> = combine(
        feeRepository.observeFee(studentId),
        feeRepository.observePaidTotal(studentId),
    ) { header, paid ->
        FeesUiState(
            totalFee = header?.totalCourseFee ?: 0.0,
            dues = header?.dues ?: 0.0,
            paidTotal = paid,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), FeesUiState())

    fun saveFee(total: Double, dues: Double) {
        // The ui flow picks up the saved values through observeFee.
        viewModelScope.launch { feeRepository.saveFee(studentId, total, dues) }
    }

    /** Why adding a payment failed, or null. */
    val paymentError = MutableStateFlow<String?>(null)
    fun clearPaymentError() { paymentError.value = null }

    fun addPayment(billNo: String, date: String, amount: Double, note: String) {
        // A refused date returns before any coroutine starts, so paymentError is not set.
        if (YearLock.refuse(date)) return                            // year closed → refused
        viewModelScope.launch {
            try {
                feeRepository.addPayment(studentId, billNo, date, amount, note)
                // Ask for a sync soon after a new payment.
                SyncSoon.request()
            } catch (e: kotlinx.coroutines.CancellationException) {
                // CancellationException is itself an Exception, so it must be caught here first or
                // the general catch would swallow it.
                throw e                     // let cancellation propagate
            } catch (e: Exception) {
                // Repo refused it; show the reason.
                paymentError.value = e.message ?: e.toString()
            }
        }
    }

    /** All payments in the live ledger, across every date. */
    suspend fun allLiveBills() =
        feeRepository.collectionInRange("0000-01-01", "9999-12-31")

    fun deletePayment(paymentId: Long) {
        viewModelScope.launch {
            // This reads one snapshot of the student's payments, and p is null when the id is not
            // among them.
            val p = feeRepository.observePayments(studentId).first().firstOrNull { it.id == paymentId }
            if (YearLock.refuse(p?.paidDate)) return@launch              // can't delete in a closed year
            feeRepository.deletePayment(paymentId)
        }
    }
}
