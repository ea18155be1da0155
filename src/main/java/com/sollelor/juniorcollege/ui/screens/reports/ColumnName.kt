package com.sollelor.juniorcollege.ui.screens.reports

/** Columns sort by their own name as the last key. */
internal val colName = { it: String -> it }
