/*
 * The college's important contacts, which the administrator keeps on the website and which reach
 * the app as the admissions setting "site:contacts" (JSON): read into contacts and grouped by
 * category for the Important Contacts screen.
 */
package com.sollelor.juniorcollege.util

import org.json.JSONArray
import org.json.JSONObject

/** Reads and groups the important contacts. */
object ImportantContacts {

    /** Category of a contact saved without one. */
    const val OTHER = "Other"

    /**
     * One contact: [name], its [category], [role] (e.g. "Principal"), [phones] and [email].
     * [phone] is the first number ("" without any).
     */
    data class Contact(
        val name: String,
        val category: String,
        val phones: List<String>,
        val email: String = "",
        val role: String = "",
    ) {
        val phone: String get() = phones.firstOrNull().orEmpty()
    }

    /**
     * The contacts in [json]: a list of objects (name, category, role, phone or phones, email),
     * or an object mapping each category to such a list. Numbers given in one text may be
     * separated by commas, slashes or semicolons. Blank or unreadable text gives no contacts;
     * entries without a name and a number or email are skipped.
     */
    fun parse(json: String?): List<Contact> {
        val text = json?.trim().orEmpty()
        if (text.isEmpty()) return emptyList()
        return try {
            if (text.startsWith("[")) fromArray(JSONArray(text), null)
            else JSONObject(text).let { o -> o.keys().asSequence().toList().flatMap { k -> fromArray(o.optJSONArray(k) ?: JSONArray(), k) } }
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun fromArray(a: JSONArray, category: String?): List<Contact> = (0 until a.length()).mapNotNull { i ->
        val o = a.optJSONObject(i) ?: return@mapNotNull null
        val phones = buildList {
            o.optJSONArray("phones")?.let { p -> for (j in 0 until p.length()) add(p.optString(j)) }
            add(o.optString("phone"))
        }.flatMap { it.split(',', '/', ';') }.map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        val name = o.optString("name").trim()
        val email = o.optString("email").trim()
        if (name.isEmpty() || (phones.isEmpty() && email.isEmpty())) return@mapNotNull null
        Contact(
            name = name,
            category = (category ?: o.optString("category")).trim().ifEmpty { OTHER },
            phones = phones,
            email = email,
            role = o.optString("role").trim(),
        )
    }

    /** [list] by category, the categories in the order they first appear. */
    fun grouped(list: List<Contact>): List<Pair<String, List<Contact>>> =
        list.groupBy { it.category }.map { it.key to it.value }
}
