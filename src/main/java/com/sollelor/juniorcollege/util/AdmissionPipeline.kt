/*
 * The admissions that wait on the office today: every live enquiry that AdmissionLogic says needs
 * action now, counted as a whole and by stage.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import com.sollelor.juniorcollege.ui.screens.admission.AdmissionLogic
import java.time.LocalDate

/** Admissions waiting for the office. */
object AdmissionPipeline {

    /** The enquiries needing action ([items]), their number and their count per stage. */
    data class Pending(val items: List<EnquiryEntity>) {
        /** How many enquiries need action. */
        val total: Int get() = items.size
        /** Count per normalised [EnquiryStatus] stage. */
        val byStage: Map<String, Int> get() = items.groupingBy { EnquiryStatus.normalize(it.status) }.eachCount()
    }

    /**
     * The enquiries that need an admission action on [today] (yyyy-MM-dd), judged by
     * [AdmissionLogic.isActionNow] against the admission [settings].
     */
    fun pending(enquiries: List<EnquiryEntity>, today: String, settings: Map<String, String>): Pending {
        val day = LocalDate.parse(today)
        return Pending(enquiries.filter { AdmissionLogic.isActionNow(it, settings, day) })
    }
}
