/*
 * Returns a handler that does nothing for a null sheet and otherwise passes sheetText(s) to
 * ContactActions.shareText with the context.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import androidx.compose.runtime.Composable
import com.sollelor.juniorcollege.util.ContactActions

@Composable
fun ShareSheetTextAction(
    s: ResultSheet?,
    context: Context
): () -> Unit = {
    if (s != null) ContactActions.shareText(context, sheetText(s))
}
