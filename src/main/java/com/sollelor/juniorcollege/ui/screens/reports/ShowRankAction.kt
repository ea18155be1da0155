/*
 * Returns a keyless remembered lambda that sets showRank to true and stays bound to the first
 * state passed.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ShowRankAction(
    showRank: MutableState<Boolean>
): () -> Unit = remember { { showRank.value = true } }
