/*
 * The schema of the common admission form, whose answers an enquiry keeps as one flat JSON object
 * (formJson, key -> value). It lists the form's sections and fields, pre-fills them from the
 * enquiry, counts how much is filled, checks the answers and writes them back onto the enquiry
 * (the details typed once go to the enquiry's own columns), merges two copies of the answers, and
 * lays the answers out as rows, plain text and print blocks for the PDF.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import org.json.JSONObject
import java.time.LocalDate

/** The common admission form: schema, validation, merge and print layout. */
object AdmissionFormSpec {

    /** How a field is entered and shown. */
    enum class Kind { TEXT, DATE, GENDER, YESNO, CATEGORY, EXAMS, EXAMTYPE }

    /** One field: its JSON [key], its [label], how it is entered, and whether it may stay blank. */
    data class Field(val key: String, val label: String, val kind: Kind = Kind.TEXT, val optional: Boolean = false)

    /** A titled group of fields; [adminOnly] sections are shown to administrators only. */
    data class Section(val title: String, val fields: List<Field>, val adminOnly: Boolean = false)

    /** How many of the counted (non-optional) fields are filled. */
    data class Progress(val filled: Int, val total: Int) {
        /** Filled share in whole per cent; 100 when nothing is counted. */
        val percent: Int get() = if (total == 0) 100 else filled * 100 / total
    }

    /** The form's answers written onto an enquiry ([entity]), or why they cannot be ([error]). */
    data class Applied(val entity: EnquiryEntity?, val error: String?)

    /** Details of the form that the student record takes over on migration. */
    data class StudentExtras(
        val motherName: String,
        val dobIso: String,
        val whatsapp: String,
        val pen: String,
        val apaar: String,
        val adn1: String,
        val adn2: String,
        val adn3: String,
    )

    /** Boards of the 10th examination the student passed. */
    val EXAM_TYPES = listOf("BSE", "CBSE", "ICSE", "SOSE")

    /** Number of subject rows of the 10th marks. */
    const val SUBJECTS = 6

    /** Key of the day (yyyy-MM-dd) from which document hand-in is counted (see AdmissionDocs). */
    const val DOCS_FROM = "docsFrom"

    private val subjectFields = (1..SUBJECTS).flatMap { n ->
        listOf(Field("s${n}n", "Subject $n", optional = n > 5), Field("s${n}m", "Subject $n marks", optional = n > 5))
    }

    /** Every section of the form, in order. */
    val SECTIONS: List<Section> = listOf(
        Section("Student", listOf(
            Field("studentName", "Student's name"),
            Field("gender", "Gender", Kind.GENDER),
            Field("dob", "Date of birth", Kind.DATE),
            Field("category", "Category", Kind.CATEGORY),
            Field("aadhaar", "Aadhaar number"),
            Field("apaar", "APAAR ID", optional = true),
            Field("pen", "PEN", optional = true),
            Field("bloodGroup", "Blood group", optional = true),
        )),
        Section("Parents and contact", listOf(
            Field("fatherName", "Father's name"),
            Field("motherName", "Mother's name"),
            Field("mobile", "Mobile number"),
            Field("whatsapp", "WhatsApp number", optional = true),
            Field("address", "Address"),
            Field("occupation", "Parent's occupation", optional = true),
        )),
        Section("10th examination", listOf(
            Field("examType", "Board", Kind.EXAMTYPE),
            Field("rollNo10", "Roll number"),
            Field("passYear", "Year of passing"),
            Field("school", "School last attended"),
        ) + subjectFields + listOf(
            Field("total", "Total marks", optional = true),
        )),
        Section("Course and plans", listOf(
            Field("hostel", "Needs hostel", Kind.YESNO),
            Field("exams", "Preparing for", Kind.EXAMS, optional = true),
            Field("disabled", "Differently abled", Kind.YESNO, optional = true),
        )),
        Section("Office use", listOf(
            Field("samsRef", "SAMS application number", optional = true),
            Field("admissionDate", "Date of admission", Kind.DATE, optional = true),
            Field("adn1", "ADN 1", optional = true),
            Field("adn2", "ADN 2", optional = true),
            Field("adn3", "ADN 3", optional = true),
        ), adminOnly = true),
    )

    /** The sections a user sees: all for an administrator, the others without the admin-only ones. */
    fun visibleSections(isAdmin: Boolean): List<Section> = SECTIONS.filter { isAdmin || !it.adminOnly }

    /** The subject number of a subject-name key ("s3n" gives 3), else null. */
    fun subjectSlot(key: String): Int? = Regex("^s(\\d+)n$").find(key)?.groupValues?.get(1)?.toIntOrNull()

    /** True for a subject-marks key ("s3m"). */
    fun isSubjectMarks(key: String): Boolean = key.matches(Regex("^s\\d+m$"))

    /** The answers of [formJson] as key -> text; blank or broken JSON gives an empty map. */
    fun parse(formJson: String?): Map<String, String> {
        if (formJson.isNullOrBlank()) return emptyMap()
        return try {
            val o = JSONObject(formJson)
            o.keys().asSequence().associateWith { o.optString(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /** [answers] as a JSON object with its keys in order. */
    fun toJson(answers: Map<String, String>): String =
        JSONObject().also { o -> answers.entries.sortedBy { it.key }.forEach { (k, v) -> o.put(k, v) } }.toString()

    /**
     * The form's starting values: the stored answers of [e], with the details typed once on the
     * enquiry (name, parent, mobile, address, gender, category, hostel, SAMS number) taken from it.
     */
    fun initialValues(e: EnquiryEntity): Map<String, String> {
        val v = LinkedHashMap(parse(e.formJson))
        fun take(key: String, value: String) { if (value.isNotBlank()) v[key] = value }
        take("studentName", e.studentName)
        take("fatherName", e.fatherName)
        take("mobile", e.mobile)
        take("address", e.address)
        take("gender", e.gender)
        take("category", e.category)
        take("samsRef", e.samsRef)
        if (e.needsHostel) v["hostel"] = "YES"
        return v
    }

    /** Filled share of the counted fields of [section]. */
    fun progress(section: Section, values: Map<String, String>): Progress {
        val counted = section.fields.filter { !it.optional }
        return Progress(counted.count { values[it.key].orEmpty().isNotBlank() }, counted.size)
    }

    /** Filled share of the counted fields of every section [isAdmin] sees. */
    fun overall(values: Map<String, String>, isAdmin: Boolean): Progress =
        visibleSections(isAdmin).map { progress(it, values) }
            .fold(Progress(0, 0)) { a, b -> Progress(a.filled + b.filled, a.total + b.total) }

    /** The value of [f] as it is shown and printed (dates dd-MM-yyyy, choices by their labels). */
    fun display(f: Field, value: String): String = when (f.kind) {
        Kind.DATE -> FlexibleDate.toDisplay(value)
        Kind.GENDER, Kind.YESNO -> value.lowercase().replaceFirstChar { it.uppercase() }
        Kind.EXAMS -> value.split(",").filter { it.isNotBlank() }.joinToString(", ")
        else -> value
    }

    /**
     * The answers by section as (title, label/value lines), subject name and marks on one line;
     * blank answers are left out unless [withBlanks], and sections with no line are dropped.
     */
    fun rows(values: Map<String, String>, isAdmin: Boolean, withBlanks: Boolean): List<Pair<String, List<Pair<String, String>>>> =
        visibleSections(isAdmin).map { s ->
            s.title to s.fields.mapNotNull { f ->
                val slot = subjectSlot(f.key)
                val shown = when {
                    isSubjectMarks(f.key) -> return@mapNotNull null
                    slot != null -> listOf(values[f.key].orEmpty().trim(), values["s${slot}m"].orEmpty().trim())
                        .filter { it.isNotBlank() }.joinToString(" — ")
                    else -> display(f, values[f.key].orEmpty().trim())
                }
                if (shown.isBlank() && !withBlanks) null else f.label to shown
            }
        }.filter { it.second.isNotEmpty() }

    /** The filled answers as text, one "label: value" line each under its section title. */
    fun plainText(values: Map<String, String>, isAdmin: Boolean): String =
        rows(values, isAdmin, false).joinToString("\n\n") { (title, lines) ->
            title + "\n" + lines.joinToString("\n") { (k, v) -> "$k: $v" }
        }

    /** The form as print blocks for [DocPdf.AdmissionFormPrint], blanks included (to fill by hand). */
    fun printBlocks(values: Map<String, String>, isAdmin: Boolean): List<DocPdf.FormBlock> =
        rows(values, isAdmin, true).map { (title, lines) -> DocPdf.FormBlock(title, lines) }

    /** Why [values] cannot be saved, or null when they can. */
    fun validate(values: Map<String, String>): String? {
        fun v(k: String) = values[k].orEmpty().trim()
        if (v("studentName").isBlank()) return "Enter the student's name"
        if (v("mobile").isNotBlank() && Phone.tidy(v("mobile")).length != 10) return "The mobile number must have 10 digits"
        if (v("whatsapp").isNotBlank() && Phone.tidy(v("whatsapp")).length != 10) return "The WhatsApp number must have 10 digits"
        if (v("aadhaar").isNotBlank() && v("aadhaar").filter { it.isDigit() }.length != 12) return "The Aadhaar number must have 12 digits"
        if (v("dob").isNotBlank() && FlexibleDate.tryParse(v("dob")) == null) return "The date of birth is not a date"
        if (v("passYear").isNotBlank() && v("passYear").toIntOrNull()?.let { it in 1990..LocalDate.now().year } != true)
            return "The year of passing is not a year"
        (1..SUBJECTS).forEach { n ->
            val m = v("s${n}m")
            if (m.isNotBlank() && m.toDoubleOrNull()?.let { it in 0.0..100.0 } != true) return "Subject $n marks must be a number from 0 to 100"
        }
        return null
    }

    /**
     * Checks [values] and writes them onto [e]: the details typed once go to the enquiry's columns,
     * every answer to formJson (with the day document hand-in is counted from, set once).
     */
    fun applyTo(e: EnquiryEntity, values: Map<String, String>): Applied {
        validate(values)?.let { return Applied(null, it) }
        fun v(k: String) = values[k].orEmpty().trim()
        val answers = LinkedHashMap(parse(e.formJson))
        values.forEach { (k, value) -> answers[k] = value.trim() }
        if (answers[DOCS_FROM].isNullOrBlank()) answers[DOCS_FROM] = LocalDate.now().toString()
        return Applied(
            e.copy(
                studentName = v("studentName"),
                fatherName = v("fatherName"),
                mobile = v("mobile").let { Phone.tidy(it).ifBlank { it } },
                address = v("address"),
                gender = v("gender").ifBlank { e.gender },
                category = v("category"),
                samsRef = v("samsRef").ifBlank { e.samsRef },
                needsHostel = if (v("hostel").isBlank()) e.needsHostel else v("hostel") == "YES",
                formJson = toJson(answers),
            ),
            null,
        )
    }

    /**
     * Applies to [latest] only the answers that differ from those [original] started with, so
     * changes saved elsewhere since the form opened are kept.
     */
    fun applyChanges(latest: EnquiryEntity, original: EnquiryEntity, values: Map<String, String>): Applied {
        val before = initialValues(original)
        val merged = LinkedHashMap(initialValues(latest))
        values.forEach { (k, v) -> if (v != before[k].orEmpty()) merged[k] = v }
        return applyTo(latest, merged)
    }

    /** [older] and [newer] answers in one JSON object; where both hold a key, [newer]'s value wins. */
    fun mergeJson(older: String?, newer: String?): String {
        val merged = LinkedHashMap(parse(older))
        merged.putAll(parse(newer))
        return toJson(merged)
    }

    /** The details of [formJson] that a student record takes over (date of birth as yyyy-MM-dd). */
    fun studentExtras(formJson: String?): StudentExtras {
        val a = parse(formJson)
        fun v(k: String) = a[k].orEmpty().trim()
        return StudentExtras(
            motherName = v("motherName"),
            dobIso = FlexibleDate.normalizeToIso(v("dob")) ?: v("dob"),
            whatsapp = v("whatsapp"),
            pen = v("pen"),
            apaar = v("apaar"),
            adn1 = v("adn1"), adn2 = v("adn2"), adn3 = v("adn3"),
        )
    }
}
