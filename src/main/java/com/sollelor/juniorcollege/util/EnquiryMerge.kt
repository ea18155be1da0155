/*
 * Combines two copies of the same enquiry into one record. The copy with the later updatedAt is
 * taken as newer. The copy with the higher status rank owns the stage-related fields, unless
 * either copy is LEFT. The other copy only fills fields that are blank on the chosen one. Notes
 * are merged line by line, and form JSON is merged by AdmissionFormSpec.mergeJson.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus

import org.json.JSONException

object EnquiryMerge {

    @Throws(JSONException::class)
    fun merge(a: EnquiryEntity, b: EnquiryEntity): EnquiryEntity {
        // If both updatedAt values are equal, a counts as newer.
        val newer = if (a.updatedAt >= b.updatedAt) a else b
        val older = if (newer === a) b else a

        val newStatus = EnquiryStatus.normalize(newer.status)
        val oldStatus = EnquiryStatus.normalize(older.status)
        // Stage-owned fields follow the further-along status, unless either side has left.
        val mergedStatus =
            if (newStatus != "LEFT" && oldStatus != "LEFT" &&
                EnquiryStatus.rank(oldStatus) > EnquiryStatus.rank(newStatus)) older
            else newer
        // secondary is whichever copy mergedStatus is not, and it is used only to fill blanks.
        val secondary = if (mergedStatus === newer) older else newer

        // The result starts as a copy of newer, so any field not listed keeps newer's value.
        // updatedAt also takes the current time, so the result is never older than either input.
        // joiningFormReceived is true if either copy has it, phase takes the higher value, and a
        // tokenAmount of zero or less on newer falls back to older's.
        return newer.copy(
            status = EnquiryStatus.normalize(mergedStatus.status),
            studentName = mergeField(newer, older) { it.studentName },
            mobile = mergeField(newer, older) { it.mobile },
            contact = mergeField(newer, older) { it.contact },
            parentRelation = mergeField(newer, older) { it.parentRelation },
            interestedSubject = mergeField(newer, older) { it.interestedSubject },
            reasonForJoining = mergeField(newer, older) { it.reasonForJoining },
            scheduledAt = mergeField(newer, older) { it.scheduledAt },
            selectedBatch = mergeField(mergedStatus, secondary) { it.selectedBatch },
            feesNote = mergeField(mergedStatus, secondary) { it.feesNote },
            batchNote = mergeField(mergedStatus, secondary) { it.batchNote },
            notes = mergeNotes(newer.notes, older.notes),
            counsellingPlan = mergeField(newer, older) { it.counsellingPlan },
            interestLevel = mergeField(newer, older) { it.interestLevel },
            standardTarget = mergeField(newer, older) { it.standardTarget },
            leavingReason = mergeField(mergedStatus, secondary) { it.leavingReason },
            leavingReasonOther = mergeField(mergedStatus, secondary) { it.leavingReasonOther },
            tokenAmount = if (newer.tokenAmount > 0) newer.tokenAmount else older.tokenAmount,
            latitude = mergeField(newer, older) { it.latitude },
            longitude = mergeField(newer, older) { it.longitude },
            joiningFormReceived = a.joiningFormReceived || b.joiningFormReceived,
            studentPhone1 = mergeField(mergedStatus, secondary) { it.studentPhone1 },
            studentPhone2 = mergeField(mergedStatus, secondary) { it.studentPhone2 },
            phase = maxOf(a.phase, b.phase),
            emergencyContactName = mergeField(mergedStatus, secondary) { it.emergencyContactName },
            emergencyContactRelation = mergeField(mergedStatus, secondary) { it.emergencyContactRelation },
            emergencyContactPhone1 = mergeField(mergedStatus, secondary) { it.emergencyContactPhone1 },
            emergencyContactPhone2 = mergeField(mergedStatus, secondary) { it.emergencyContactPhone2 },
            emergencyContactAddress = mergeField(mergedStatus, secondary) { it.emergencyContactAddress },
            formJson = AdmissionFormSpec.mergeJson(older.formJson, newer.formJson),
            photoUri = newer.photoUri ?: older.photoUri,
            updatedAt = maxOf(a.updatedAt, b.updatedAt, System.currentTimeMillis())
        )
    }

    private inline fun mergeField(
        primary: EnquiryEntity,
        secondary: EnquiryEntity,
        getter: (EnquiryEntity) -> String
    ): String {
        val p = getter(primary)
        // Blank means empty or only whitespace. Example: primary "  " with secondary "abc" gives
        // "abc"; if both are blank, secondary's value is returned.
        return if (p.isBlank()) getter(secondary) else p
    }

    /**
     * Takes newer's lines first and then older's, skipping empty lines and lines whose trimmed
     * text has already been seen. Example: "a\n b" and "b\nc" give "a\n b\nc".
     */
    fun mergeNotes(newer: String, older: String): String {
        val seen = HashSet<String>()
        val out = ArrayList<String>()
        (newer.lines() + older.lines()).forEach { line ->
            val t = line.trim()
            // seen.add returns false for a repeat, so the first copy of a line is kept with its
            // original spacing.
            if (t.isNotEmpty() && seen.add(t)) out.add(line)
        }
        return out.joinToString("\n")
    }
}
