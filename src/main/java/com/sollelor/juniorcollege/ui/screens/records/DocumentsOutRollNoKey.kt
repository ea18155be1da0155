/*
 * Gives the numeric value of a student's roll number as a sort key.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/**
 * Sort key: the roll number as a number; roll numbers that are not numbers sort last.
 */
internal object DocumentsOutRollNoKey : (StudentEntity) -> Comparable<*> {
    override fun invoke(it: StudentEntity): Comparable<*> {
        // A roll number of "12" gives 12, while "A3" gives Int.MAX_VALUE and sorts after every
        // number.
        return it.rollNo.toIntOrNull() ?: Int.MAX_VALUE
    }
}
