package com.sollelor.juniorcollege.ui.screens.exam

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/** Roll-number selector used when ordering students for the year report. */
internal val RollNoOf: (StudentEntity) -> String = { it.rollNo }
