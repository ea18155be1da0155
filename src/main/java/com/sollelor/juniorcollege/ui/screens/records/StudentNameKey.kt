/*
 * Orders students by name with case-sensitive string comparison.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

private val studentNameKey: (StudentEntity) -> Comparable<*> = { it.studentName }
