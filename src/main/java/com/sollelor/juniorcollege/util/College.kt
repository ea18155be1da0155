/*
 * Fixed facts about the college that messages to staff carry, such as where to get the phone app.
 */
package com.sollelor.juniorcollege.util

/** The college's published links. */
object College {
    /** Where staff download the phone app; sent in login messages. */
    const val APP_LINK = "https://school-portal.example/app"
}
