package com.sollelor.juniorcollege.ui.screens.reports

/** Position of a (class, stream) group by its stream; unknown streams go last. */
internal fun streamPosKey(streamPos: Map<String, Int>) = { it: Pair<Pair<String, String>, *> -> streamPos[it.first.second] ?: 999 }
