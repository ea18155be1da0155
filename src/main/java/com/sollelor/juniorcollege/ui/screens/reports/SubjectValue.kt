/*
 * Returns a map entry's value, the same field subjectRank checks against English.
 */
package com.sollelor.juniorcollege.ui.screens.reports

internal val subjectValue = { e: Map.Entry<String, String> -> e.value }
