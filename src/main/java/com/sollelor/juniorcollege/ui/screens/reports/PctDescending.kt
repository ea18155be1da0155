package com.sollelor.juniorcollege.ui.screens.reports

import kotlin.comparisons.compareValues

/** Highest percentage first, compared at two-decimal precision. */
internal val pctDescending = Comparator<Calc> { a, b -> compareValues(Math.round(b.pct * 100), Math.round(a.pct * 100)) }
