/*
 * Defines the expected student CSV columns and maps a file's header row to column indexes. Headers
 * are normalized, so case, spacing and hint text in parentheses do not affect matching, and known
 * alternate names resolve to the same index as the canonical name. A separate check flags cells
 * that look like numbers rewritten in scientific notation. CsvRepository writes students out in
 * the same layout, so an exported list can be edited and imported again.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import android.net.Uri
import com.opencsv.CSVWriter
import com.sollelor.juniorcollege.data.local.dao.MasterDao
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import java.io.IOException
import java.io.OutputStreamWriter
import kotlinx.coroutines.flow.first

/**
 * After normalization these become names such as "dob", "gender" and "status", because everything
 * from the first '(' on is dropped.
 */
val CSV_HEADERS = arrayOf(
    "AdmissionNo", "RollNo", "StudentName", "FatherName", "MotherName",
    "DOB(yyyy-MM-dd)", "Gender(MALE/FEMALE/OTHER)", "Address",
    "MobileNo1", "MobileNo2", "WhatsappNo", "Board", "AcademicYear",
    "Course", "Stream", "Class", "Batch", "Section", "Caste(Gen/SC/ST/OBC)", "PENNumber", "APAARID",
    "DateOfJoining(yyyy-MM-dd)",
    "Hosteller(yes/no)", "HostelRoom",
    "ADN1", "ADN2", "ADN3", "Status(ACTIVE/INACTIVE/TRANSFER/CANCELLED/PASSED_OUT)",
    "BarcodeNumber", "RegistrationNumber", "BoardRollNumber",
    "FormFillupDone(yes/no)",
)

// Alternate (compressed / variant) header names → the canonical header they mean.
// Keys are already normalized (lowercase alphanumeric only).
val HEADER_ALIASES = mapOf(
    "barcode" to "barcodenumber",
    "barcodeno" to "barcodenumber",
    "barcodenum" to "barcodenumber",
    "barcodenumbers" to "barcodenumber",
    "registrationno" to "registrationnumber",
    "regno" to "registrationnumber",
    "regnumber" to "registrationnumber",
    "registration" to "registrationnumber",
    "chseregno" to "registrationnumber",
    "chseregistrationno" to "registrationnumber",
    "boardrollno" to "boardrollnumber",
    "boardroll" to "boardrollnumber",
    "chserollno" to "boardrollnumber",
    "chserollnumber" to "boardrollnumber",
)

/** Normalize a CSV header for matching: drop parenthetical hints, lowercase, strip non-alphanumerics. */
fun normalizeHeader(h: String): String =
    h.substringBefore('(').lowercase().filter { it.isLetterOrDigit() }

/**
 * Build a normalized-header → column-index map. Canonical names AND known aliases resolve to the
 * SAME column index, so aliased files (e.g. "BARCODE", "REGISTRATIONNO") read correctly.
 * Aliases never overwrite a real canonical column.
 */
fun headerColumns(headerRow: Array<String>): MutableMap<String, Int> {
    // If two headers normalize to the same name, toMap keeps the later column's index.
    val exact = headerRow.mapIndexed { i, h -> normalizeHeader(h) to i }.toMap()
    // A separate mutable copy lets aliases be added while the original map is iterated.
    val m = exact.toMutableMap()
    // For example, "BARCODE" at index 28 normalizes to "barcode", so index 28 is stored under
    // "barcodenumber" unless a real BarcodeNumber column already exists.
    exact.forEach { (name, i) -> HEADER_ALIASES[name]?.let { if (!m.containsKey(it)) m[it] = i } }
    return m
}

/** True for tokens Excel has mangled into scientific notation (e.g. "5.70E+11"). */
fun excelShortNumber(v: String): Boolean =
    Regex("^\\d(\\.\\d+)?[eE]\\+\\d{1,2}$").matches(v.trim())

/** Student lists as CSV files in the [CSV_HEADERS] layout, master ids written as their names. */
class CsvRepository(private val context: Context, private val masterDao: MasterDao) {
    /**
     * Writes [students] to [uri]: a header row of [columns] (entries of [CSV_HEADERS], in the
     * order given; all of them by default) and one row per student.
     */
    suspend fun exportStudents(uri: Uri, students: List<StudentEntity>, columns: List<String> = CSV_HEADERS.toList()) {
        val years = masterDao.observeAcademicYears().first().associate { it.id to it.label }
        val courses = masterDao.observeCourses().first().associate { it.id to it.name }
        val streams = masterDao.observeAllStreams().first().associate { it.id to it.name }
        val classes = masterDao.observeClasses().first().associate { it.id to it.name }
        val batches = masterDao.observeBatches().first().associate { it.id to it.name }
        val sections = masterDao.observeSections().first().associate { it.id to it.name }
        fun yn(b: Boolean) = if (b) "yes" else "no"
        fun cell(s: StudentEntity, header: String): String = when (normalizeHeader(header)) {
            "admissionno" -> s.admissionNo
            "rollno" -> s.rollNo
            "studentname" -> s.studentName
            "fathername" -> s.fatherName
            "mothername" -> s.motherName
            "dob" -> s.dob
            "gender" -> s.gender.name
            "address" -> s.address
            "mobileno1" -> s.mobileNo1
            "mobileno2" -> s.mobileNo2
            "whatsappno" -> s.whatsappNo
            "board" -> s.boardName
            "academicyear" -> s.academicYearId?.let { years[it] } ?: ""
            "course" -> s.courseId?.let { courses[it] } ?: ""
            "stream" -> s.streamId?.let { streams[it] } ?: ""
            "class" -> s.classId?.let { classes[it] } ?: s.className
            "batch" -> s.batchId?.let { batches[it] } ?: ""
            "section" -> s.sectionId?.let { sections[it] } ?: ""
            "caste" -> s.casteCategory
            "pennumber" -> s.penNo
            "apaarid" -> s.apaarId
            "dateofjoining" -> s.dateOfJoining
            "hosteller" -> yn(s.isHosteller)
            "hostelroom" -> s.hostelRoom
            "adn1" -> s.adn1
            "adn2" -> s.adn2
            "adn3" -> s.adn3
            "status" -> s.status.name
            "barcodenumber" -> s.barcodeNumber
            "registrationnumber" -> s.registrationNumber
            "boardrollnumber" -> s.boardRollNumber
            "formfillupdone" -> yn(s.formFillupDone)
            else -> ""
        }
        val out = context.contentResolver.openOutputStream(uri) ?: throw IOException("Can't open the chosen file")
        out.use { os ->
            CSVWriter(OutputStreamWriter(os)).use { w ->
                w.writeNext(columns.toTypedArray())
                students.forEach { s -> w.writeNext(columns.map { cell(s, it) }.toTypedArray()) }
            }
        }
    }
}
