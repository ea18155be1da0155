/*
 * Pairs a subject name with its own table rows, held in Reg.subjects.
 */
package com.sollelor.juniorcollege.ui.screens.reports

data class RegisterSubject(val name: String, val rows: List<List<String>>)
