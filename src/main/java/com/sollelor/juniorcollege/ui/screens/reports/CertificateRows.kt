/*
 * Builds certificate report rows by sorting students by roll number and attaching each student's
 * documents record, matched on student id.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.byRollNo

/** Students sorted by roll number, each paired with its documents if any. */
internal fun certRows(
    students: List<StudentEntity>,
    docs: List<StudentDocumentsEntity>,
): List<CertRow> {
    // If two records share a studentId, the later one wins; a student with no record gets null
    // documents.
    val docsById = docs.associateBy { it.studentId }
    return students.sortedWith(byRollNo { it.rollNo }).map { CertRow(it, docsById[it.id]) }
}
