/*
 * Parent-contact channels are stored as plain code strings; this maps them to display labels.
 */
package com.sollelor.juniorcollege.data.local.entity

/** The ways the office reaches a student's family. */
object ContactChannel {
    const val CALL = "CALL"
    const val WHATSAPP = "WHATSAPP"
    const val SMS = "SMS"
    const val VISIT = "VISIT"
    const val MEETING = "MEETING"
    const val OTHER = "OTHER"

    /** Label of a channel code; an unknown code is shown as written, with underscores as spaces. */
    fun label(channel: String): String = when (channel.trim().uppercase()) {
        CALL -> "Phone call"
        WHATSAPP -> "WhatsApp"
        SMS -> "SMS"
        VISIT -> "Home visit"
        MEETING -> "Meeting at college"
        OTHER -> "Other"
        else -> channel.trim().replace('_', ' ')
    }
}
