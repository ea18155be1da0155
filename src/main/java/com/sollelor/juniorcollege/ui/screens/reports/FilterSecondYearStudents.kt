/*
 * Keeps students whose class name contains "second" in any letter case and returns them ordered by
 * roll number.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.byRollNo

suspend fun filterSecondYearStudents(
    students: List<StudentEntity>,
    classes: List<ClassEntity>,
): List<StudentEntity> {
    val secondYearClassIds =
        classes.filter { it.name.contains("second", ignoreCase = true) }.map { it.id }.toSet()
    // A student with a null class id never matches, because null is not in the id set.
    return students.filter { it.classId in secondYearClassIds }.sortedWith(byRollNo(StudentRollNoSelector))
}
