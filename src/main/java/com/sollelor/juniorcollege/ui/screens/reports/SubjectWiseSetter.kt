/*
 * Returns a setter lambda that writes its Boolean argument into subjectWise.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
private fun SubjectWiseSetter(subjectWise: MutableState<Boolean>): (Boolean) -> Unit =
    { subjectWise.value = it }
