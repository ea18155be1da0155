package com.sollelor.juniorcollege.ui.screens.reports

/** English first, then MIL, then everything else. */
internal val colRank = { col: String -> if (col.equals("English", true)) 0 else if (col == "MIL") 1 else 2 }
