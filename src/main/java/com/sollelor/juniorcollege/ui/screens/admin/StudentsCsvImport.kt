/*
 * Reads a student list in the CSV_HEADERS layout (the one CsvRepository exports and its template
 * holds) and adds each row as a new student. Columns are found by header name (aliases too);
 * master names (year, course, stream, class, batch, section) become their ids. A row is refused
 * without an admission number or name, with an admission number already taken (or repeated in
 * the file), an unknown class, a date that is not a date, or a number Excel shortened.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import android.net.Uri
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.data.repository.CsvImportSummary
import com.sollelor.juniorcollege.data.repository.CsvRowError
import com.sollelor.juniorcollege.data.repository.excelShortNumber
import com.sollelor.juniorcollege.data.repository.headerColumns
import com.sollelor.juniorcollege.data.repository.readDelimitedRows
import com.sollelor.juniorcollege.util.FlexibleDate
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** Imports the students in the CSV file at [uri]; see the file comment for the rules. */
suspend fun importStudentsCsv(app: SollelorApp, uri: Uri): CsvImportSummary = withContext(Dispatchers.IO) {
    // use closes the stream after reading; a null stream becomes an IOException, which the caller
    // has to handle.
    val rows = app.contentResolver.openInputStream(uri)?.use { readDelimitedRows(it) }
        ?: throw IOException("Can't open the chosen file")
    // An empty file gives a summary with every count zero.
    if (rows.isEmpty()) return@withContext CsvImportSummary(0, 0, 0, emptyList())
    // The first row is read as the header; col maps header keys to column indexes, and the keys
    // looked up below are lower-case names.
    val col = headerColumns(rows[0])
    val m = app.masterRepository
    // Names are trimmed and lower-cased so matching ignores case and outer spaces; if two entries
    // share a name, associate keeps the later id.
    fun byName(list: List<Pair<Long, String>>) = list.associate { it.second.trim().lowercase() to it.first }
    // first() takes a single snapshot of each master list for the whole import.
    val years = byName(m.academicYears().first().map { it.id to it.label })
    val courses = byName(m.courses().first().map { it.id to it.name })
    val streams = byName(m.allStreams().first().map { it.id to it.name })
    val classes = byName(m.classes().first().map { it.id to it.name })
    val batches = byName(m.batches().first().map { it.id to it.name })
    val sections = byName(m.sections().first().map { it.id to it.name })
    val errors = mutableListOf<CsvRowError>()
    val seen = mutableSetOf<String>()
    var imported = 0
    // withIndex runs before the blank-row filter, so indexes still count skipped blank rows and
    // line numbers match the file.
    val data = rows.drop(1).withIndex().filter { (_, r) -> r.any { it.isNotBlank() } }
    for ((i, r) in data) {
        val line = i + 2
        // A missing column or a short row gives an empty string, not an error.
        fun cell(key: String) = col[key]?.let { r.getOrNull(it) }?.trim().orEmpty()
        fun yes(key: String) = cell(key).lowercase() in setOf("yes", "y", "true", "1")
        val adm = cell("admissionno")
        val name = cell("studentname")
        // The checks run in order and only the first failure is reported; seen.add runs before the
        // database check, so a second row reusing a taken number is reported as repeated.
        val problem = when {
            adm.isBlank() -> "AdmissionNo is empty"
            name.isBlank() -> "StudentName is empty"
            !seen.add(adm.lowercase()) -> "AdmissionNo $adm is repeated in the file"
            app.studentRepository.isAdmissionNoTaken(adm) -> "AdmissionNo $adm is already taken"
            // An empty class is allowed; a non-empty one must match a master class name.
            cell("class").isNotBlank() && classes[cell("class").lowercase()] == null -> "Class \"${cell("class")}\" is not in Master Settings"
            listOf("dob", "dateofjoining").any { cell(it).isNotBlank() && FlexibleDate.normalizeToIso(cell(it)) == null } -> "A date is not a date (use yyyy-MM-dd)"
            listOf("mobileno1", "mobileno2", "whatsappno", "apaarid", "pennumber").any { excelShortNumber(cell(it)) } ->
                "A number was shortened by Excel (e.g. 5.70E+11); format the column as text"
            else -> null
        }
        // A refused row is recorded with its file line and skipped, so later rows still import.
        if (problem != null) { errors += CsvRowError(line, problem); continue }
        // An unknown name gives a null id; only an unknown class refuses the row, while other
        // unknown master names are stored with a null id.
        fun id(map: Map<String, Long>, key: String) = cell(key).takeIf { it.isNotBlank() }?.let { map[it.lowercase()] }
        // Gender and status fall back to MALE and ACTIVE when blank or unrecognised; the dates
        // have already passed the check above, so the raw text is kept only when blank.
        app.studentRepository.addStudent(
            StudentEntity(
                admissionNo = adm, rollNo = cell("rollno"), studentName = name, fatherName = cell("fathername"),
                motherName = cell("mothername"), dob = cell("dob").let { FlexibleDate.normalizeToIso(it) ?: it },
                gender = Gender.entries.firstOrNull { it.name == cell("gender").uppercase() } ?: Gender.MALE,
                address = cell("address"), mobileNo1 = cell("mobileno1"), mobileNo2 = cell("mobileno2"),
                whatsappNo = cell("whatsappno"), boardName = cell("board"), academicYearId = id(years, "academicyear"),
                courseId = id(courses, "course"), streamId = id(streams, "stream"), classId = id(classes, "class"),
                className = cell("class"), batchId = id(batches, "batch"), sectionId = id(sections, "section"),
                casteCategory = cell("caste"), penNo = cell("pennumber"), apaarId = cell("apaarid"),
                dateOfJoining = cell("dateofjoining").let { FlexibleDate.normalizeToIso(it) ?: it },
                isHosteller = yes("hosteller"), hostelRoom = cell("hostelroom"),
                adn1 = cell("adn1"), adn2 = cell("adn2"), adn3 = cell("adn3"),
                status = StudentStatus.entries.firstOrNull { it.name == cell("status").uppercase() } ?: StudentStatus.ACTIVE,
                barcodeNumber = cell("barcodenumber"), registrationNumber = cell("registrationnumber"),
                boardRollNumber = cell("boardrollnumber"), formFillupDone = yes("formfillupdone"),
            )
        )
        imported++
    }
    // The first count is the number of non-blank data rows, imported plus refused.
    CsvImportSummary(data.size, imported, errors.size, errors)
}
