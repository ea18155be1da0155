/*
 * Enquiry sources are stored as plain code strings; this maps them to display labels.
 */
package com.sollelor.juniorcollege.data.local.entity

/** How an enquiry reached the college. */
object EnquirySource {
    const val WALK_IN = "WALK_IN"
    const val PHONE = "PHONE"
    const val REFERRAL = "REFERRAL"
    const val SOCIAL_MEDIA = "SOCIAL_MEDIA"
    const val NEWSPAPER = "NEWSPAPER"
    const val WEBSITE = "WEBSITE"
    const val OTHER = "OTHER"

    /** Label of a source code; an unknown code is shown as written, with underscores as spaces. */
    fun label(s: String): String = when (s.trim().uppercase()) {
        "" -> ""
        WALK_IN -> "Walk-in"
        PHONE -> "Phone call"
        REFERRAL -> "Referral"
        SOCIAL_MEDIA -> "Social media"
        NEWSPAPER -> "Newspaper"
        WEBSITE -> "Website"
        OTHER -> "Other"
        else -> s.trim().replace('_', ' ')
    }
}
