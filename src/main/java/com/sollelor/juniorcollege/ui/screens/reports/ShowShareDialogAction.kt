/*
 * Returns a keyless remembered lambda that sets showShareDialog to true and stays bound to the
 * first state passed.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ShowShareDialogAction(
    showShareDialog: MutableState<Boolean>
): () -> Unit = remember { { showShareDialog.value = true } }
