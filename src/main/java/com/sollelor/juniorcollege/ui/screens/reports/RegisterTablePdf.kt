package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.net.Uri
import com.sollelor.juniorcollege.util.DocPdf
import kotlinx.coroutines.CoroutineScope

/** Prints one register block as a PDF table: roll and name columns, one column per subject, then the four result columns. */
internal fun registerTablePdf(context: Context, college: String, title: String, g: RegisterBlock, base: String): suspend CoroutineScope.() -> Uri? =
    {
        DocPdf.table(
            context,
            DocPdf.TablePrint(
                college,
                title,
                "${g.label}  \u00b7  ${g.rows.size} students",
                g.headers,
                g.rows,
                listOf(0.9f, 2.6f) + g.cols.map { 0.9f } + listOf(1.1f, 0.7f, 1.0f, 1.4f),
                setOf(1),
                true
            ),
            base
        )
    }
