/*
 * One row of the certificate report: a student and the student's admission documents record
 * (null when none was ever saved, so every document counts as missing).
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/** A student with the documents record, if any. */
data class CertRow(val student: StudentEntity, val docs: StudentDocumentsEntity?)
