/*
 * Supplies a student's roll number as a reusable sort-key function object.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal object RollNoKey : (StudentEntity) -> String {
    override fun invoke(it: StudentEntity) = it.rollNo
}
