/*
 * Returns a function that labels an exam via examLabel. It reads classes and streams only when
 * called, so it always uses their current lists.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity

@Composable
private fun ExamLabelMapper(
    classes: State<List<ClassEntity>>,
    streams: State<List<StreamEntity>>
): (ExamEntity) -> String = { ex -> examLabel(ex, classes.value, streams.value) }
