/*
 * Selector returning each student's roll number as its String key.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal val RollNoKey: (StudentEntity) -> String = { it.rollNo }
