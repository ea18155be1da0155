/*
 * Supplies the roll-number key used to sort lists of students.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

val StudentRollNoSelector = { s: StudentEntity -> s.rollNo }
