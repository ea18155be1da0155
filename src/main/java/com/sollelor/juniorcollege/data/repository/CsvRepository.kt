/*
 * Defines the expected student CSV columns and maps a file's header row to column indexes. Headers
 * are normalized, so case, spacing and hint text in parentheses do not affect matching, and known
 * alternate names resolve to the same index as the canonical name. A separate check flags cells
 * that look like numbers rewritten in scientific notation.
 */
package com.sollelor.juniorcollege.data.repository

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
