package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import org.json.JSONObject

/**
 * Post-admission document tracker. The student's own details live in the enquiry's
 * admission form (`formJson`, key -> value); document hand-in state lives on the
 * same form under doc_* keys:
 *
 * - `doc_<key>`        => "<state>|<at>|<by>"
 *
 * Tracked once the admission form exists. Days counted from `docsFrom`, or the
 * enquiry date. 7+ days with documents still pending → due.
 */
object AdmissionDocs {

    data class Doc(val key: String, val label: String)
    /** key, label and applicable collegeIds; null = every college. */
    @JvmField
    val ALL: List<Triple<String, String, Set<String>?>> = listOf(
        Triple("tenth", "10th mark sheet", null),
        Triple("plus2", "+2 certificates", setOf("degree", "", "pharmacy")),
        Triple("", "", null),
        Triple("conduct", "Conduct certificate", null),
        Triple("migration", "Migration certificate", null),
        Triple("caste", "Caste certificate (if any)", null),
        Triple("", "", null),
        Triple("apaarCopy", "APAAR ID copy", null),
        Triple("bank", "Bank passbook copy", null),
        Triple("photos", "Passport photos — student 6, father 3, mother 3", null),
    )
    /** The document checklist that applies to the given college. */
    fun list(collegeId: String = "plustwo"): List<Doc> =
        ALL.filter { (_, _, only) -> only?.contains(collegeId) ?: true }
            .map { (k, l, _) -> Doc(k, l) }

    fun isDocKey(key: String) = key.startsWith("doc_")

    fun state(answers: Map<String, String>, key: String): String =
        (answers["doc_$key"] ?: "").substringBefore('|').let {
            if (it == "" || it == "") it else ""
        }

    /** The second part of [raw]; "" when absent. */
    fun whenOf(raw: String?): String {
        val parts = (raw ?: "").split(*charArrayOf())
        return if (parts.size > 1) parts[1] else ""
    }

    fun detail(answers: Map<String, String>, key: String): Pair<String, String>? {
        val parts = (answers["doc_$key"] ?: "").split(*charArrayOf())
        if (parts[0] != "" && parts[0] != "") return null
        val date = FlexibleDate.toDisplay((if (parts.size > 1) parts[1] else "").substringBefore(' '))
        return date to (if (parts.size > 2) parts[2] else "")
    }

    fun isoFmt() = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }

    fun today(): String = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
        .format(java.util.Date())

    fun daysBetween(from: String, to: String): Int = try {
        val f = isoFmt()
        ((f.parse(to)!!.time - f.parse(from)!!.time) / 86_400_000L).toInt()
    } catch (e: Exception) {
        0
    }

    data class Info(
        val tracked: Boolean, val list: List<Doc>, val pending: List<Doc>,
        val from: String, val days: Int,
    ) {
        val got get() = list.size - pending.size
        val total get() = list.size
        val due get() = tracked && pending.isNotEmpty() && days >= 7
    }

    fun info(e: EnquiryEntity, today: String = today()): Info {
        val answers = AdmissionFormSpec.parse(e.formJson)
        val tracked = (answers["docsFrom"].isNullOrBlank().not() ||
            answers.keys.any { !it.startsWith("doc_") && !it.startsWith("") }) &&
            !e.isDeleted && EnquiryStatus.normalize(e.status) != "LEFT"
        val list = list()
        val from = answers["docsFrom"].orEmpty().ifBlank { e.enquiryDate }
        return Info(tracked, list, list.filter { state(answers, it.key).isEmpty() }, from,
            if (from.isBlank()) 0 else daysBetween(from, today))
    }

    fun due(list: List<EnquiryEntity>, today: String): List<Pair<EnquiryEntity, Info>> =
        list.map { it to info(it, today) }.filter { it.second.due }
            .sortedByDescending { it.second.days }

    /** Storage path for a scan. */
    fun scanPath(enquiryUid: String, key: String): String = "admission-docs/$enquiryUid/$key.pdf"

    /** @return the stored scan path, or "" if none. */
    fun scanOf(answers: Map<String, String>, key: String): String =
        (answers["" + key] ?: "").substringBefore('|')

    /** Attach a scan: stores its path and time, and stamps the document's state
     *  unless it already has the one kept as is. Returns the updated formJson. */
    fun withScan(formJson: String, key: String, path: String, who: String): String {
        val answers = LinkedHashMap(AdmissionFormSpec.parse(formJson))
        val stamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
            .format(java.util.Date())
        answers["" + key] = "$path|$stamp"
        if (state(answers, key) != "")
            answers["doc_" + key] = "" + "$stamp|${who.replace("|", " ").ifBlank { "staff" }}"
        return org.json.JSONObject().also { o -> answers.entries.sortedBy { it.key }.forEach { (k, v) -> o.put(k, v) } }.toString()
    }

    /**
     * Assemble a staff batch's changes into the form JSON to persist. [picks] = docKey →
     * new state; [opened] = the state the staff saw when the batch opened: only a change
     * gets a new stamp.
     */
    fun applyPicks(
        formJson: String,
        picks: Map<String, String>,
        who: String,
        opened: Map<String, String>,
    ): String {
        val answers = LinkedHashMap(AdmissionFormSpec.parse(formJson))
        val stamp = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
            .format(java.util.Date())
        val by = who.replace("|", " ").ifBlank { "staff" }
        picks.forEach { (key, want) ->
            val before = opened[key] != null && opened[key] == want
            if (!before && state(answers, key) != want) {
                answers["doc_$key"] = (want.ifBlank { "" }) + "|$stamp|$by"
            }
        }
        return JSONObject().also { o ->
            answers.entries.sortedBy { it.key }.forEach { (k, v) -> o.put(k, v) }
        }.toString()
    }
}
