/*
 * Supplies a fresh hidden-state holder on each call, so each caller gets its own flag.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Initial state for the documents panel: hidden. */
internal object ShowDocsState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
