/*
 * Enquiry stages are stored as plain strings. This object turns old or loosely written values into
 * one stage, orders the stages along the admission path, and gives their display labels.
 */
package com.sollelor.juniorcollege.data.local.entity

/** The stages of an admissions enquiry, in the order an enquiry moves through them. */
object EnquiryStatus {
    const val NEW = "NEW"
    const val CONTACTED = "CONTACTED"
    const val VISITED = "VISITED"
    const val TOKEN_PAID = "TOKEN_PAID"
    const val SAMS_SUBMITTED = "SAMS_SUBMITTED"
    const val ENROLLED = "ENROLLED"
    const val LEFT = "LEFT"

    /** The open stages first, then ENROLLED; LEFT stands outside the path. */
    val ALL = listOf(NEW, CONTACTED, VISITED, TOKEN_PAID, SAMS_SUBMITTED, ENROLLED, LEFT)

    private val aliases = mapOf(
        "" to NEW, "ENQUIRY" to NEW, "OPEN" to NEW, "FOLLOW_UP" to CONTACTED, "CALLED" to CONTACTED,
        "TOKEN" to TOKEN_PAID, "SAMS" to SAMS_SUBMITTED, "ADMITTED" to ENROLLED, "JOINED" to ENROLLED,
        "DROPPED" to LEFT, "LOST" to LEFT, "CLOSED" to LEFT,
    )

    /**
     * Upper-cases and trims [s], turning spaces and dashes into underscores, and maps old names to
     * a stage; e.g. " admitted " gives ENROLLED and a blank status gives NEW. Other values are
     * kept in that cleaned form.
     */
    fun normalize(s: String): String {
        val k = s.trim().uppercase().replace(' ', '_').replace('-', '_')
        return aliases[k] ?: k
    }

    /** Position along the admission path; LEFT ranks lowest, an unknown stage as NEW. */
    fun rank(s: String): Int = when (val n = normalize(s)) {
        LEFT -> -1
        else -> ALL.indexOf(n).coerceAtLeast(0)
    }

    /** True while the enquiry still needs work: neither enrolled nor left. */
    fun isOpen(s: String): Boolean = normalize(s).let { it != ENROLLED && it != LEFT }

    /** Display label of a stage. */
    fun label(s: String): String = when (normalize(s)) {
        CONTACTED -> "Contacted"
        VISITED -> "Visited"
        TOKEN_PAID -> "Token paid"
        SAMS_SUBMITTED -> "SAMS submitted"
        ENROLLED -> "Enrolled"
        LEFT -> "Left"
        NEW -> "New"
        else -> s.trim().replace('_', ' ')
    }
}
