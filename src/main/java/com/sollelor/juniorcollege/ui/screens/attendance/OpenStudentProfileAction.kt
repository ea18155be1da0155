/*
 * Opens the profile of a student left off the attendance register, so the status can be checked.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.navigation.NavController
import com.sollelor.juniorcollege.data.local.entity.StudentEntity

/** Click handler that opens [student]'s profile. */
internal class OpenStudentProfileAction(
    private val navController: NavController,
    private val student: StudentEntity,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("student_profile/${student.id}")
    }
}
