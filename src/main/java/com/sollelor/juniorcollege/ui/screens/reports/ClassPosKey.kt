package com.sollelor.juniorcollege.ui.screens.reports

/** Position of a (class, stream) group by its class; unknown classes go last. */
internal fun classPosKey(classPos: Map<String, Int>) = { it: Pair<Pair<String, String>, *> -> classPos[it.first.first] ?: 999 }
