/*
 * Picks which subject rows belong to a stream: keyFor turns a stream name into a key, and applies
 * matches a subject's stream column against that key.
 */
package com.sollelor.juniorcollege.util

object SubjectStream {
    /**
     * Stream key for a stream's subject list, keyed per college by [collegeId].
     *  - +2 (science/commerce): SCIENCE / COMMERCE, or null for any other stream.
     *  - other colleges: the stream name; an empty name gives "ALL".
     */
    fun keyFor(streamName: String?): String? = keyFor("plustwo", streamName)

    internal fun keyFor(collegeId: String, streamName: String?): String? =
        if (collegeId == "plustwo") {
            // Substring match on lowercase text, so "Science (PCM)" gives SCIENCE, and science is
            // checked before commerce.
            val s = (streamName ?: "").lowercase()
            when {
                "science" in s -> "SCIENCE"
                "commerce" in s -> "COMMERCE"
                else -> null
            }
        } else {
            streamName?.trim().orEmpty().ifEmpty { "ALL" }.uppercase()
        }

    /**
     * Whether [subjectStream] (the stream column on a subject row; "ALL" for
     * common subjects) applies to the active stream [key].
     */
    fun applies(subjectStream: String?, key: String?): Boolean {
        val s = subjectStream?.trim()?.uppercase().orEmpty()
        // A null key still matches ALL rows, so common subjects stay listed.
        return s == "ALL" || (key != null && s == key)
    }
}
