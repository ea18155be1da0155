/*
 * Makes a staff member's experience certificate straight from the Staff Directory: the letter's
 * values come from the staff record (post, subjects, classes, dates, father's name) and go
 * through makeStaffLetter as a PDF on the college letterhead, which shares the file.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Staff letters made from a staff record. */
object StaffLetters {
    /** Makes and shares [staff]'s experience certificate (PDF) from the details on record. */
    fun openExperienceCertificate(context: Context, staff: StaffEntity) {
        val app = context.applicationContext as SollelorApp
        app.applicationScope.launch(Dispatchers.Main) {
            makeStaffLetter(
                app, staff.staffName, female = false,
                type = mutableStateOf("Experience"), post = mutableStateOf(staff.designation.ifBlank { "Lecturer" }),
                joinOn = mutableStateOf(staff.dateOfJoining), mr = mutableStateOf(""),
                toAddress = mutableStateOf(""), subject = mutableStateOf(staff.subjects),
                training = mutableStateOf(""), pay = mutableStateOf(""), terms = mutableStateOf(""),
                until = mutableStateOf(""), resignedOn = mutableStateOf(""),
                relation = mutableStateOf(""), relative = mutableStateOf(staff.fatherName),
                salary = mutableStateOf(""), purpose = mutableStateOf(""), dob = mutableStateOf(staff.dob),
                classes = mutableStateOf(staff.classList().joinToString(", ")), context = context,
                format = mutableStateOf("PDF"), letterhead = mutableStateOf(true), busy = mutableStateOf(true),
                leaveType = mutableStateOf(""), leaveFrom = mutableStateOf(""), leaveTo = mutableStateOf(""),
                reason = mutableStateOf(""),
            )
        }
    }
}
