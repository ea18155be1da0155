/*
 * Selector returning each student's name string as its key value.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal val StudentNameKey: (StudentEntity) -> String = { it.studentName }
