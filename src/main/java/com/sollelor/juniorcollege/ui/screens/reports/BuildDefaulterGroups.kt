/*
 * Turns students, fee records and payment totals into defaulter report sections: a balance is
 * computed per student, students who owe money become rows, rows are grouped by class and stream,
 * and groups are ranked by total owed.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.dao.StudentPaidAgg
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentFeeEntity
import com.sollelor.juniorcollege.util.byRollNo

suspend fun buildDefaulterGroups(
    students: List<StudentEntity>,
    fees: List<StudentFeeEntity>,
    paidAggs: List<StudentPaidAgg>,
    classes: List<ClassEntity>,
    streams: List<StreamEntity>
): List<DefaulterGroup> {
    // If a student id appears twice, only its last fee record or paid total is kept.
    val feeByStudent = fees.associateBy { it.studentId }
    val paidByStudent = paidAggs.associate { it.studentId to it.paid }
    val className: Map<Long, String> = classes.associate { it.id to it.name }
    val streamName: Map<Long, String> = streams.associate { it.id to it.name }

    val rows = students.mapNotNull { s ->
        val f = feeByStudent[s.id]
        // A student with no fee record owes 0 and so never appears; with a record, a fee of 20000
        // plus dues of 500 minus 15000 paid gives a balance of 5500.
        val total = (f?.totalCourseFee ?: 0.0) + (f?.dues ?: 0.0)
        val paid = paidByStudent[s.id] ?: 0.0
        val bal = total - paid
        // Only students with an outstanding balance are listed
        if (bal <= 0.0) null else {
            DefaulterRow(
                studentId = s.id,
                rollNo = s.rollNo.ifBlank { "-" },
                name = s.studentName,
                mobile = s.mobileNo1,
                className = s.classId?.let { className[it] } ?: "-",
                streamName = s.streamId?.let { streamName[it] } ?: "-",
                balance = bal
            )
        }
    }

    // Missing names fall back to "-", so a row with neither class nor stream gets the title "- -";
    // the top group has the largest summed balance.
    return rows.groupBy { "${it.className} ${it.streamName}".trim() }
        .map { (title, list) -> DefaulterGroup(title, list.sortedWith(byRollNo(DefaulterRollNoSelector))) }
        .sortedByDescending { group -> group.rows.sumOf { it.balance } }
}
