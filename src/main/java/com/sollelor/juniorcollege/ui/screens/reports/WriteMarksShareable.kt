package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.net.Uri
import com.sollelor.juniorcollege.util.SimpleXlsx
import kotlinx.coroutines.CoroutineScope

/** Writes the register sheets to a shareable XLSX. */
internal fun writeMarksShareable(context: Context, sheets: ArrayList<SimpleXlsx.Sheet>, base: String): suspend CoroutineScope.() -> Uri? =
    { SimpleXlsx.writeShareable(context, sheets, base) }
