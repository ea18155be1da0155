package com.sollelor.juniorcollege.ui.screens.reports

import java.util.Locale

/** Column position from a lower-cased order map; unknown columns go last. */
internal fun columnOrder(order: Map<String, Int>) = { col: String -> order[col.lowercase(Locale.ROOT)] ?: 999 }
