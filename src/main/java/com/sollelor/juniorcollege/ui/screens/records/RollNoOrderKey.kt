package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

// Roll number as a number, so 2 sorts before 10;
// a non-numeric roll goes last.
private val rollNoOrderKey: (StudentEntity) -> Comparable<*> =
    { it.rollNo.toIntOrNull() ?: Int.MAX_VALUE }
