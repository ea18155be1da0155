package com.sollelor.juniorcollege.ui.screens.reports

/** One class/stream slice of the class register. */
data class RegisterBlock(val label: String, val headers: List<String>, val cols: List<String>, val rows: List<List<String>>, val res: List<String>, val subjects: List<RegisterSubject>)
