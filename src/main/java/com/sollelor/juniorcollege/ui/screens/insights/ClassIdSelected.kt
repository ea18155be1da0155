/*
 * Stores each selected id, null included, in classIdState, so readers of that state recompose.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.runtime.MutableState

internal class ClassIdSelected(
    private val classIdState: MutableState<Long?>,
) : (Long?) -> Unit {
    override fun invoke(it: Long?) {
        classIdState.value = it
    }
}
