/*
 * A lambda that maps a StudentEntity to its rollNo, for use as a selector.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal val registerRollNo = { it: StudentEntity -> it.rollNo }
