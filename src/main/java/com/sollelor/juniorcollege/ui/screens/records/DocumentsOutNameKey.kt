/*
 * Gives the student's name as a sort key.
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/**
 * Sort key: the student's name.
 */
internal object DocumentsOutNameKey : (StudentEntity) -> Comparable<*> {
    override fun invoke(it: StudentEntity): Comparable<*> {
        // Strings compare by character code, so case affects the order.
        return it.studentName
    }
}
