/*
 * Lays out the result sheet's toolbar buttons in a Row, each wired to a click lambda from the
 * small action helpers. Three buttons only flip dialog flags in the caller's MutableState, and
 * three act directly on the current sheet. Whether a button is enabled depends on examId, on
 * whether a sheet exists, and on whether any row is entered.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.sollelor.juniorcollege.ui.components.AppIcon
import com.sollelor.juniorcollege.ui.components.AppIcons

@Composable
internal fun RowScope.ExamResultSheetTopActions(
    sheet: State<ResultSheet?>,
    showRegister: MutableState<Boolean>,
    examId: State<Long?>,
    showRank: MutableState<Boolean>,
    viewModel: ExamResultSheetViewModel,
    context: Context,
    showShareDialog: MutableState<Boolean>
) {
    // Reading the State once subscribes this composable to sheet changes and gives every button
    // the same snapshot.
    val s = sheet.value
    // Result register — enabled once an exam is selected.
    IconButton(onClick = ShowRegisterAction(showRegister), enabled = examId.value != null) {
        AppIcon(AppIcons.BarChart, contentDescription = "Result register")
    }
    // Roll-wise rank — enabled once any result has been entered.
    val hasEnteredRegister = s?.rows?.any { it.entered } == true
    IconButton(onClick = ShowRankAction(showRank), enabled = hasEnteredRegister) {
        AppIcon(AppIcons.Analytics, contentDescription = "Roll-wise rank")
    }
    // Per-student report cards
    IconButton(onClick = ReportCardsPdfAction(viewModel, context), enabled = s != null) {
        AppIcon(AppIcons.FilePdf, contentDescription = "Report cards PDF")
    }
    IconButton(onClick = ExportSheetPdfAction(s, context), enabled = s != null) {
        AppIcon(AppIcons.Export, contentDescription = "Export PDF")
    }
    IconButton(onClick = ShareSheetTextAction(s, context), enabled = s != null) {
        AppIcon(AppIcons.Share, contentDescription = "Share text")
    }
    val hasEnteredShare = s?.rows?.any { it.entered } == true
    IconButton(
        onClick = ShowShareDialogAction(showShareDialog),
        enabled = hasEnteredShare
    ) {
        AppIcon(AppIcons.Message, contentDescription = "Share via teacher WhatsApp")
    }
}
