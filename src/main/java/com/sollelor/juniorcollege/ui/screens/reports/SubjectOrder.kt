package com.sollelor.juniorcollege.ui.screens.reports

/** Subject position from the real order map; unknown subjects go last. */
internal fun subjectOrder(realOrder: Map<String, Int>) = { e: Map.Entry<String, String> -> realOrder[e.key] ?: 999 }
