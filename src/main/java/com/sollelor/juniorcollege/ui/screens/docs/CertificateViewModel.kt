/*
 * Builds a certificate or office letter for one student, renders it as a Word, JPG or PDF file,
 * enters certificates in the register and shares the file. Each generate call starts its own
 * coroutine in the view model scope. The coroutine loads the student and the master lists, builds
 * sentences that depend on gender and class, picks a letter or a certificate body by type, writes
 * the file on the IO dispatcher, asks for a register number and then shares the file. The busy and
 * message flows report progress to the screen. issuedNumbers keeps register numbers for as long as
 * this view model lives.
 */
package com.sollelor.juniorcollege.ui.screens.docs

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.repository.AttendanceRepository
import com.sollelor.juniorcollege.data.repository.FeeRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.data.repository.SyncRepository
import com.sollelor.juniorcollege.ui.screens.reports.SessionAttendance
import com.sollelor.juniorcollege.util.AcademicSession
import com.sollelor.juniorcollege.util.CertificateDocx
import com.sollelor.juniorcollege.util.CertificateRender
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.ExamAttendanceSheet
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.Letters
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.SessionManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Generates certificates and office letters for one student, fills the
 * header from the college details, and shares the result.
 *
 * Certificates are entered in the register through the sync repository;
 * office letters are not register entries and carry no number.
 */
class CertificateViewModel(
    private val studentRepository: StudentRepository,
    private val masterRepository: MasterRepository,
    private val feeRepository: FeeRepository,
    private val syncRepository: SyncRepository,
    private val sessionManager: SessionManager,
    private val studentId: Long,
    private val attendanceRepository: AttendanceRepository?,
) : ViewModel() {

    /**
     * Starts empty and is filled once by the init block. It stays empty if no student has this id.
     */
    val studentName = MutableStateFlow("")
    /**
     * Set to true when generate starts. It goes back to false before each return in generate and
     * before the file is shared.
     */
    val busy = MutableStateFlow(false)
    /**
     * Null means there is nothing to show. The screen calls clearMessage after it shows the text.
     */
    val message = MutableStateFlow<String?>(null)

    /**
     * Register numbers already issued on this screen, keyed by "studentId|type",
     * so generating the same certificate again reuses its number.
     */
    private val issuedNumbers = HashMap<String, String>()

    /**
     * The name is read once when the view model is made. The read runs in its own coroutine, so it
     * does not block construction.
     */
    init {
        viewModelScope.launch {
            studentName.value = studentRepository.getById(studentId)?.studentName ?: ""
        }
    }

    fun clearMessage() { message.value = null }

    /**
     * type selects an office letter or a certificate body, and any type that matches no branch
     * gets the Bonafide body. format "Word" gives a .docx file, "JPG" gives an image, and any
     * other value gives a PDF.
     */
    fun generate(
        context: Context,
        type: String,
        purpose: String,
        letterhead: Boolean,
        format: String,
        withPhoto: Boolean, // the printed passport-size photo (certificates only)
    ) {
        viewModelScope.launch {
            busy.value = true
            // When the student is missing, busy is cleared before the message is set, so the
            // screen is not left in its busy state.
            val student = studentRepository.getById(studentId) ?: run {
                busy.value = false; message.value = "Student not found"; return@launch
            }
            // Each master list is read with first(), which takes the current snapshot rather than
            // collecting updates. college may be null, and every later use of it falls back to a
            // default text.
            val college = masterRepository.collegeDetails().first()
            // The id-to-name maps turn the student's foreign keys into display text.
            val classes = masterRepository.classes().first().associate { it.id to it.name }
            val streams = masterRepository.allStreams().first().associate { it.id to it.name }
            val years = masterRepository.academicYears().first().associate { it.id to it.label }

            // Every gender value other than FEMALE, including an unset one, uses the male wording.
            val male = student.gender != Gender.FEMALE
            val his = if (male) "his" else "her"
            val him = if (male) "him" else "her"
            val sonOrDaughterOf = if (male) "S/o" else "D/o"
            // A missing id, or an id that is not in the map, gives "-" for class and year and an
            // empty stream.
            val cls = student.classId?.let { classes[it] } ?: "-"
            val stream = student.streamId?.let { streams[it] } ?: ""
            val yearLabel = student.academicYearId?.let { years[it] } ?: "-"
            // Session label derived from the stored year and the class.
            val acYear = AcademicSession.forStudent(yearLabel, cls)
            val today = FlexibleDate.todayDisplay()
            // place is the part of the college address before the first comma, so "Town, State"
            // gives "Town". An address with no comma is used whole, and a blank result uses the
            // default.
            val place = college?.address?.substringBefore(",")?.trim()
                ?.ifBlank { null } ?: "Sampletown"

            val father = student.fatherName.ifBlank { "-" }
            // The S/o / D/o prefix follows the student's gender (sonOrDaughterOf holds it).
            val who = "${student.studentName}, $sonOrDaughterOf ${father}, bearing " +
                "Admission No ${student.admissionNo} and Roll No ${student.rollNo.ifBlank { "-" }}"
            // With class "XI" and stream "Science" this gives "XI (Science)". A blank stream
            // leaves "XI " and trim removes the trailing space.
            val inClass = "$cls ${if (stream.isNotBlank()) "($stream) " else ""}".trim()
            // Residence clause, left out when the address is blank or the text "null".
            val resident = student.address.trim()
                .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                ?.let { ", resident of ${it.trimEnd('.', ',')}" } ?: ""
            // The leading space lets this line be joined straight after a sentence that ends in a
            // full stop. An empty purpose adds nothing.
            val purposeLine = if (purpose.isNotBlank())
                " This certificate is issued for the purpose of $purpose." else ""

            // Office letters have their own layout and no certificate number;
            // every other type yields null here and gets a certificate body.
            val letter: Letters.Letter? = when (type) {
                "Parent Letter" -> {
                    // The purpose text is passed as the letter's custom matter.
                    Letters.parentLetter(
                        collegeName = college?.name ?: "Example Junior College",
                        studentName = student.studentName,
                        forLine = who, inClass = inClass,
                        matter = "", custom = purpose,
                    )
                }
                "Admission Confirmation" -> {
                    Letters.admissionConfirmation(
                        forLine = who, inClass = inClass, year = acYear,
                        joiningDate = FlexibleDate.toDisplay(student.dateOfJoining),
                        admitterPost = "",
                    )
                }
                "Fee Reminder" -> {
                    // A missing fee record counts as zero. For example, a fee of 20000 with dues
                    // of 1000 and 15000 paid gives a balance of 6000, and an overpayment is
                    // clamped to 0.
                    val fee = feeRepository.getFee(studentId)
                    val totalDue = (fee?.totalCourseFee ?: 0.0) + (fee?.dues ?: 0.0)
                    val paid = feeRepository.paidTotal(studentId)
                    Letters.feeReminder(
                        collegeName = college?.name ?: "Example Junior College",
                        studentName = student.studentName,
                        forLine = who, inClass = inClass,
                        balance = (totalDue - paid).coerceAtLeast(0.0),
                        custom = purpose,
                    )
                }
                "Attendance Warning" -> {
                    // Session attendance totals, matched by student id.
                    val all = attendanceRepository
                        ?.let { SessionAttendance.observe(it) }?.first().orEmpty()
                    // A null attendance repository or a student with no record gives a total of 0.
                    // That makes the percentage 0, which avoids dividing by zero.
                    val agg = all.firstOrNull { it.studentId == studentId }
                    val total = agg?.total ?: 0
                    val present = agg?.present ?: 0
                    // With 45 present out of 60 the result is 75. With 45 out of 70, 64.28 rounds
                    // to 64.
                    val pct = if (total > 0) Math.round(present * 100.0 / total).toInt() else 0
                    Letters.attendanceWarning(
                        collegeName = college?.name ?: "Example Junior College",
                        studentName = student.studentName,
                        forLine = who, inClass = inClass,
                        pct = pct, present = present, total = total, custom = purpose,
                    )
                }
                else -> null
            }

            // ── The letter's body if there is one, otherwise the body for the certificate type
            val body = letter?.body ?: when (type) {
                "Fee Clearance" -> {
                    // Unlike the fee reminder, this balance is not clamped. "%.0f" prints it with
                    // no decimals, so 2499.6 becomes "2500".
                    val fee = feeRepository.getFee(studentId)
                    val totalDue = (fee?.totalCourseFee ?: 0.0) + (fee?.dues ?: 0.0)
                    val paid = feeRepository.paidTotal(studentId)
                    val balance = totalDue - paid
                    // Any balance at or below zero counts as cleared.
                    val status = if (balance <= 0)
                        "has cleared all the fees and dues payable to this college as on $today. No amount is outstanding against $him."
                    else "has an outstanding balance of Rs ${"%.0f".format(balance)} payable to this college as on $today."
                    "This is to certify that $who, of $inClass (academic year $acYear), $status$purposeLine"
                }
                "Character" -> "This is to certify that $who, was a bonafide student of this college in $inClass during the " +
                    "academic year $acYear. During $his stay in the college $his character and moral conduct were found to be GOOD. " +
                    "${if (male) "He" else "She"} has not been found involved in any act of indiscipline.$purposeLine"
                "Conduct" -> "This is to certify that $who, was a student of this college in $inClass during the " +
                    "academic year $acYear. To the best of our knowledge and belief, $his conduct and character during " +
                    "the said period was found to be GOOD.$purposeLine"
                "College Leaving" -> {
                    // The formatted date of birth falls back to "-" when it comes out blank.
                    val dob = FlexibleDate
                        .toDisplay(student.dob).ifBlank { "-" }
                    // The admission-date clause is added only when a joining date is stored.
                    val doj = if (student.dateOfJoining.isNotBlank())
                        " and $his date of admission was ${FlexibleDate.toDisplay(student.dateOfJoining)}" else ""
                    // For leaving certificates, the purpose text is printed as the reason for
                    // leaving and not through purposeLine.
                    val reason = if (purpose.isNotBlank()) " Reason for leaving: $purpose." else ""
                    "This is to certify that $who, was a student of this college in $inClass during the " +
                    "academic year $acYear. As per our records $his date of birth is $dob$doj. " +
                    "${if (male) "He" else "She"} has left the college on $today. ${if (male) "His" else "Her"} conduct and character during " +
                    "$his stay were found to be GOOD.$reason"
                }
                "Study" -> {
                    val dob = FlexibleDate
                        .toDisplay(student.dob).ifBlank { "-" }
                    "This is to certify that $who$resident, has been studying / studied in $inClass of " +
                    "this college during the academic year $acYear. As per our records $his date of birth is $dob.$purposeLine"
                }
                else -> { // Bonafide
                    // This body is also used for any type name that no branch above matches.
                    val dob = FlexibleDate
                        .toDisplay(student.dob).ifBlank { "-" }
                    "This is to certify that $who$resident, is a bonafide student of this college studying in " +
                    "$inClass during the academic year $acYear. As per our records $his date of birth " +
                    "is $dob.$purposeLine"
                }
            }

            val headerName = college?.name ?: "EXAMPLE JUNIOR COLLEGE"
            val headerAddress = college?.address ?: "Sampletown, Samplestate"
            // A letter's own title wins. Otherwise the type is suffixed, so "Study" becomes "Study
            // Certificate".
            val title = (letter?.title ?: "$type Certificate")
            // The passport photo is passed only for certificates and only when the stored photo
            // URI is not blank. Letters never carry a photo.
            val cert = DocPdf.CertificatePrint(
                collegeName = headerName,
                collegeAddress = headerAddress,
                title = title,
                body = body,
                place = place,
                date = today,
                withLetterhead = letterhead,
                passportPhotoUri = if (withPhoto && letter == null) student.photoUri?.ifBlank { null } else null,
            )
            // Title used when sharing the file.
            val shareName = "$title — ${student.studentName}"
            // Off the main thread: rendering the file can block the UI.
            val uri = withContext(Dispatchers.IO) {
                // The same format mapping is used again when the file is shared below, so the MIME
                // type always matches the writer that made the file.
                when (format) {
                    "Word" -> CertificateDocx.write(context, cert)
                    "JPG" -> CertificateRender.write(context, cert)
                    else -> DocPdf.writeCertificate(context, cert)
                }
            }
            // A null URI means the writer made no file. Returning here, before the register step,
            // means no register number is used up for a file that was never made.
            if (uri == null) {
                busy.value = false
                message.value = "Could not make the $format file"
                return@launch
            }

            // Certificates are entered in the register through the sync
            // repository and the returned number is reported; office letters
            // skip this and carry no number. A failure leaves the number empty.
            val key = "$studentId|$type"
            // The key combines the student and the type, so generating the same certificate again
            // reuses its number. Letters never read or write the map.
            var certNo = if (letter != null) null else issuedNumbers[key]
            if (letter == null && certNo == null) {
                // The register entry is made after the file is written, so the number is reported
                // only in the message and not printed in the document.
                certNo = try {
                    // The issuer is the name stored in the session, or empty when no name is
                    // stored.
                    val issuer = sessionManager.getUserName().first().orEmpty()
                    syncRepository.issueCertificate(
                        type = type,
                        studentRemoteId = student.remoteId,
                        studentName = student.studentName,
                        admissionNo = student.admissionNo,
                        className = inClass,
                        purpose = purpose,
                        issuedBy = issuer,
                    )
                } catch (e: Exception) {
                    // Any exception during the register call, including a network failure, yields
                    // null. The message then says the certificate was not entered. A cancelled
                    // screen's coroutine stops here instead.
                    if (e is CancellationException) throw e
                    null
                }
            }

            // Remember the number only once one was issued.
            if (certNo != null) issuedNumbers[key] = certNo
            // busy is cleared before the share calls, so the screen leaves its busy state whatever
            // sharing does.
            busy.value = false
            when (format) {
                "Word" -> ExamAttendanceSheet.share(
                    context, uri,
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", shareName,
                )
                "JPG" -> ExamAttendanceSheet.share(context, uri, "image/jpeg", shareName)
                else -> PdfExporter.sharePdf(context, uri)
            }
            // Letters report only their title. Certificates report their register number when one
            // was issued, or a not-entered note when none was.
            message.value = when {
                letter != null -> "${letter.title} made"
                certNo != null -> "$type certificate generated — entered in the register as $certNo"
                else -> "$type certificate generated (not entered in the register — no internet)"
            }
        }
    }
}
