/*
 * Returns a keyless remembered lambda that sets showRegister to true and stays bound to the first
 * state passed.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun ShowRegisterAction(
    showRegister: MutableState<Boolean>
): () -> Unit = remember { { showRegister.value = true } }
