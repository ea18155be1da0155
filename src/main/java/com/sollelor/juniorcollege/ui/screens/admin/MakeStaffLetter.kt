/*
 * Builds one staff letter or certificate from form values and hands the finished file to the
 * Android share sheet. It first reads the first emission of the college details, then goes one of
 * two ways. Leave approval becomes a certificate page through DocPdf or CertificateDocx. Every
 * other letter type is assembled by Letters and rendered by FormalLetter.buildDocument. In both
 * cases the file is written on the IO dispatcher, the busy flag is cleared, the file is shared
 * with a MIME type chosen by format, and an activity log entry is written.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.util.ActivityLog
import com.sollelor.juniorcollege.util.CertificateDocx
import com.sollelor.juniorcollege.util.CertificateRender
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.FormalLetter
import com.sollelor.juniorcollege.util.Letters
import com.sollelor.juniorcollege.util.PdfExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/** Make the chosen staff letter as a file in the chosen format and share it. */
suspend fun makeStaffLetter(
    app: com.sollelor.juniorcollege.SollelorApp,
    name: String,
    female: Boolean,
    type: MutableState<String>,
    post: MutableState<String>,
    joinOn: MutableState<String>,
    mr: MutableState<String>,
    toAddress: MutableState<String>,
    subject: MutableState<String>,
    training: MutableState<String>,
    pay: MutableState<String>,
    terms: MutableState<String>,
    until: MutableState<String>,
    resignedOn: MutableState<String>,
    relation: MutableState<String>,
    relative: MutableState<String>,
    salary: MutableState<String>,
    purpose: MutableState<String>,
    dob: MutableState<String>,
    classes: MutableState<String>,
    context: android.content.Context,
    format: MutableState<String>,
    letterhead: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    leaveType: MutableState<String>,
    leaveFrom: MutableState<String>,
    leaveTo: MutableState<String>,
    reason: MutableState<String>
) {
        // Only the first value of the college details flow is used, so this suspends until the
        // repository emits once and later changes are not seen.
        val cd = app.masterRepository.collegeDetails().first()
        // When the details are null, or have no name, the name falls back to this default. A blank
        // but non-null name is still used as it is.
        val college = cd?.name ?: "Riverside Academy"
        // College address, with a fallback when it is missing or blank.
        val collegeAddress = cd?.address?.ifBlank { null } ?: "Lakeview, Eastland"
        // Leave approval is printed as a certificate page, not through the formal letter styles.
        if (type.value == "Leave Approval") {
            // The honorific is chosen only from the female flag. Letters.days works on the raw
            // leaveFrom and leaveTo strings, while the printed dates go through
            // FlexibleDate.toDisplay.
            val letter = Letters.leaveApproval(
                if (female) "Ms." else "Mr.", name, post.value.trim(),
                leaveType.value.trim(),
                FlexibleDate.toDisplay(leaveFrom.value),
                FlexibleDate.toDisplay(leaveTo.value),
                Letters.days(leaveFrom.value, leaveTo.value),
                reason.value.trim()
            )
            // The place line is the address text before the first comma. For example, "Lakeview,
            // Eastland" gives "Lakeview". An address with no comma is used whole, and an address
            // that starts with a comma falls back to "Lakeview".
            val built = DocPdf.CertificatePrint(
                college.uppercase(), collegeAddress, letter.title, letter.body,
                collegeAddress.substringBefore(",").trim().ifBlank { "Lakeview" },
                FlexibleDate.todayDisplay(), letterhead.value
            )
            // Only the Word writer is wrapped in runCatching, so a failure there becomes null and
            // shows the toast. Any value other than Word or JPG is treated as PDF.
            val shareUri = withContext(Dispatchers.IO) {
                when (format.value) {
                    "Word" -> runCatching { CertificateDocx.write(context, built) }.getOrNull()
                    "JPG" -> CertificateRender.write(context, built)
                    else -> DocPdf.writeCertificate(context, built)
                }
            }
            // The busy flag is cleared once the IO work returns, before any toast or share.
            busy.value = false
            if (shareUri == null) {
                android.widget.Toast.makeText(
                    context,
                    "Could not make the ${format.value} file",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else if (format.value == "Word") {
                com.sollelor.juniorcollege.util.ExamAttendanceSheet.share(
                    context, shareUri,
                    "application/vnd.openxmlformats-officedocument" +
                        ".wordprocessingml.document", letter.title + " — " + name
                )
            } else if (format.value == "JPG") {
                com.sollelor.juniorcollege.util.ExamAttendanceSheet.share(
                    context, shareUri, "image/jpeg", letter.title + " — " + name
                )
            } else {
                PdfExporter.sharePdf(context, shareUri)
            }
            // This line is reached whether the file was made or not.
            ActivityLog.log("staff", "${letter.title} made", name)
            // Returning here keeps the formal letter path below from running for leave approval.
            return
        }
        val postV = post.value.trim()
        // A blank joining date becomes an empty string instead of being passed to longDate. The
        // experience branch does not use this value; it calls longDate on joinOn directly.
        val joiningDisplay = if (joinOn.value.isBlank()) "" else Letters.longDate(joinOn.value)
        // Each branch yields a triple of letter title, document body and layout style. Any type
        // that is not listed here falls through to the experience certificate.
        val bodyTitle = when (type.value) {
            "Appointment" -> {
                // A blank or non-numeric training value becomes 0. The toAddress field is passed
                // as postApplied here; other branches pass the same field as fathers or gender.
                val doc = Letters.appointmentFormal(
                    college = college, collegeAddress = collegeAddress, mr = mr.value,
                    name = name, postApplied = toAddress.value, staffType = postV,
                    subject = subject.value.trim(),
                    joiningDate = Letters.numericDate(joinOn.value),
                    training = training.value.toIntOrNull() ?: 0, pay = pay.value.trim(),
                    terms = terms.value
                )
                Triple("Appointment Letter", doc, FormalLetter.APPOINTMENT)
            }
            "Relieving" -> {
                val doc = Letters.relievingFormal(
                    college = college, collegeAddress = collegeAddress, mr = mr.value,
                    name = name, fathers = toAddress.value, staffType = postV,
                    joiningDate = joiningDisplay, relievingDate = Letters.longDate(until.value),
                    issueDate = if (resignedOn.value.isBlank()) "" else Letters.longDate(resignedOn.value)
                )
                // Relieving letters use the EXPERIENCE layout; only the appointment letter uses
                // APPOINTMENT.
                Triple("Relieving Letter", doc, FormalLetter.EXPERIENCE)
            }
            "Salary" -> {
                // toLongOrNull rejects grouping, so "25,000" gives 0 while "25000" gives 25000.
                val doc = Letters.salaryFormal(
                    college = college, collegeAddress = collegeAddress, mr = mr.value,
                    name = name, relation = relation.value,
                    fathersName = relative.value, staffType = postV,
                    joiningDate = joiningDisplay,
                    salary = salary.value.toLongOrNull() ?: 0L, purpose = purpose.value
                )
                Triple("Salary Certificate", doc, FormalLetter.EXPERIENCE)
            }
            "NOC" -> {
                val doc = Letters.nocFormal(
                    college = college, collegeAddress = collegeAddress, mr = mr.value,
                    name = name, relation = relation.value,
                    fathersName = relative.value, staffType = postV,
                    joiningDate = joiningDisplay, purpose = purpose.value
                )
                Triple("No Objection Certificate", doc, FormalLetter.EXPERIENCE)
            }
            else -> {
                val doc = Letters.experienceFormal(
                    college = college, collegeAddress = collegeAddress, mr = mr.value,
                    name = name, relation = relation.value,
                    fathersName = relative.value,
                    dobLong = Letters.longDate(dob.value),
                    gender = toAddress.value, staffType = postV,
                    subject = subject.value, currentClass = classes.value,
                    joiningDate = Letters.longDate(joinOn.value),
                    relievingDate = Letters.longDate(until.value)
                )
                Triple("Experience Certificate", doc, FormalLetter.EXPERIENCE)
            }
        }
        val title = bodyTitle.first
        val body = bodyTitle.second
        val style = bodyTitle.third

        // Make the letter as a file in the chosen format and share it.
        val file = title + "_" + name
        // Each run of characters other than ASCII letters and digits becomes one underscore. For
        // example, "Salary Certificate_Staff 1" becomes "Salary_Certificate_Staff_1".
        val base = file.replace(Regex("[^A-Za-z0-9]+"), "_")
        val shareUri = withContext(Dispatchers.IO) {
            FormalLetter.buildDocument(context, body, base, style, format.value, letterhead.value)
        }
        busy.value = false
        // The share title keeps the readable title and name; only the file name uses the sanitised
        // base.
        shareFile(context, format, shareUri, "$title — $name")
        ActivityLog.log("staff", "$title made", name)
}

// Hand the letter file to the share sheet — or say it could not be made.
private fun shareFile(
    context: android.content.Context,
    format: MutableState<String>,
    uri: android.net.Uri?,
    title: String
) {
    // A null uri means the file could not be built, so the user sees a toast naming the chosen
    // format instead of a share sheet.
    if (uri == null) {
        android.widget.Toast.makeText(
            context,
            "Could not make the ${format.value} file",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    } else if (format.value == "Word") {
        // The Word and JPG files are shared through ExamAttendanceSheet.share with an explicit
        // MIME type.
        com.sollelor.juniorcollege.util.ExamAttendanceSheet.share(
            context, uri,
            "application/vnd.openxmlformats-officedocument" + ".wordprocessingml.document",
            title
        )
    } else if (format.value == "JPG") {
        com.sollelor.juniorcollege.util.ExamAttendanceSheet.share(
            context, uri, "image/jpeg", title
        )
    } else {
        // Any format other than Word or JPG goes to the PDF share, which takes no title.
        PdfExporter.sharePdf(context, uri)
    }
}
