/*
 * Builds reference numbers, years and WhatsApp message text for staff circulars as pure string
 * functions with no shared state.
 */
package com.sollelor.juniorcollege.util

/**
 * Pure logic for the staff-notice (intra-staff circular) module: ref numbering, audience lists,
 * and the WhatsApp share text.
 */
object StaffNoticeLogic {

    /** Recipient groups offered for an intra-staff circular. */
    val AUDIENCES = listOf(
        "All Staff",
        "All Teaching Staff",
        "All Non-Teaching Staff",
        "All Class Teachers",
        "Office Staff",
    )

    /**
     * Next reference number "VIJC/STAFF/<year>/NNN". Scans [existing] refs (from any format) for
     * this [year]'s VIJC/STAFF sequence and returns the next zero-padded number (001, 002, ...).
     */
    fun nextRefNo(existing: Collection<String>, year: Int): String {
        // Anchored at both ends and case-insensitive, so refs for other years, other prefixes or
        // with extra trailing text are skipped.
        val pattern = Regex("^" + Regex.escape("VIJC/STAFF") + "/" + year + "/(\\d+)$", RegexOption.IGNORE_CASE)
        // Non-matching or non-numeric refs drop out, and with none left the max is 0, so the first
        // ref is 001; for example 001 and 007 in 2024 give 008.
        val max = existing.mapNotNull { ref ->
            pattern.find(ref.trim())?.groupValues?.get(1)?.toIntOrNull()
        }.maxOrNull() ?: 0
        // padStart only pads, so after 999 the number grows to four digits, as in 1000.
        return "VIJC/STAFF/$year/${(max + 1).toString().padStart(3, '0')}"
    }

    /** Calendar year taken from the start of an ISO date; falls back to [fallback] if unparseable. */
    fun yearOf(isoDate: String, fallback: Int): Int =
        isoDate.trim().take(4).toIntOrNull()?.takeIf { it in 2000..2100 } ?: fallback

    /**
     * WhatsApp share text. Staff circulars are always sent as *NOTICE*; the "To:" line is added
     * only when an [audience] is given. The signer line uses [signerName]/[signerTitle].
     */
    fun whatsAppText(
        college: String,
        refNo: String,
        dateDisplay: String,
        audience: String,
        subject: String,
        body: String,
        signerName: String,
        signerTitle: String,
    ): String = buildString {
        appendLine("*${college.trim().uppercase()}*")
        appendLine("*NOTICE*")
        if (refNo.isNotBlank()) appendLine("Ref: ${refNo.trim()}")
        appendLine("Date: $dateDisplay")
        if (audience.isNotBlank()) appendLine("To: ${audience.trim()}")
        appendLine()
        appendLine("*Subject: ${subject.trim()}*")
        appendLine()
        appendLine(body.trim())
        appendLine()
        if (signerName.isNotBlank()) appendLine(signerName.trim())
        // The last line uses append, so the text has no trailing newline, and a blank title falls
        // back to Principal.
        append(signerTitle.trim().ifBlank { "Principal" })
    }
}
