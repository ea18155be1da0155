/*
 * When an admissions enquiry needs the office now: a follow-up that has come due, a student
 * selected by the government list who is still to be enrolled, a selection result that is out but
 * not yet entered, or an enrolled student not yet moved into the student records.
 */
package com.sollelor.juniorcollege.ui.screens.admission

import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import java.time.LocalDate

/** Admission rules shared by the dashboard and the pipeline. */
object AdmissionLogic {

    /** Government result of a student on the selection list. */
    const val SELECTED = "SELECTED"

    /**
     * Admission settings key of the date (yyyy-MM-dd) on which the selection list of government
     * phase [phase] is published, e.g. "phase1_result".
     */
    fun resultDateKey(phase: Int): String = "phase${phase}_result"

    /**
     * True when [e] needs office action on [today]: nothing for a deleted enquiry or one that
     * left; an enrolled one until it is migrated (admission number set); a SAMS-submitted one when
     * it was selected, or when its phase's result date in [settings] has come and no result is
     * entered; and any open one whose follow-up date has come.
     */
    fun isActionNow(e: EnquiryEntity, settings: Map<String, String>, today: LocalDate): Boolean {
        if (e.isDeleted) return false
        val todayIso = today.toString()
        val followUpDue = e.followUpDate.isNotBlank() && e.followUpDate <= todayIso
        return when (EnquiryStatus.normalize(e.status)) {
            EnquiryStatus.LEFT -> false
            EnquiryStatus.ENROLLED -> e.admittedAdmissionNo.isBlank()
            EnquiryStatus.SAMS_SUBMITTED -> {
                val resultOut = settings[resultDateKey(e.phase)]?.trim()?.takeIf { it.isNotEmpty() }
                    ?.let { it <= todayIso } ?: false
                e.govtResult == SELECTED || (e.govtResult.isBlank() && resultOut) || followUpDue
            }
            else -> followUpDue
        }
    }
}
