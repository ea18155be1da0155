package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.util.RankList

/** English first, then subjects whose rank-list column is MIL, then the rest. */
internal val subjectRank = { e: Map.Entry<String, String> ->
    if (e.value.equals("English", true)) 0 else if (RankList.column(e.value) == "MIL") 1 else 2
}
