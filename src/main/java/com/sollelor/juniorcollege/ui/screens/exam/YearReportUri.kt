package com.sollelor.juniorcollege.ui.screens.exam

import android.content.Context
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.YearReport

/** Whole-year batch result report, falling back to the default college
 *  name and address when no details are stored. */
internal fun yearReportUri(
    context: Context,
    details: CollegeDetailsEntity?,
    cards: List<YearReport.Card>
) =
    DocPdf.yearReportCards(
        context,
        details?.name ?: "SOLLELOR INTERNATIONAL JUNIOR COLLEGE",
        details?.address ?: "Koraput, Odisha",
        cards
    )
