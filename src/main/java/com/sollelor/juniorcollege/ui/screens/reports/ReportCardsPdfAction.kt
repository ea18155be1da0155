/*
 * Builds a fresh, unremembered lambda on every composition that calls viewModel.reportCardsPdf
 * with context.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.compose.runtime.Composable

@Composable
fun ReportCardsPdfAction(
    viewModel: ExamResultSheetViewModel,
    context: Context
): () -> Unit = { viewModel.reportCardsPdf(context) }
