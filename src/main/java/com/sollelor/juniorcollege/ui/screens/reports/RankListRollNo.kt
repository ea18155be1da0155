/*
 * Gives a student's rollNo, in the same way as registerRollNo and reportCardRollNo.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal val rankListRollNo = { it: StudentEntity -> it.rollNo }
