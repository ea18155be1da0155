/*
 * Checks that ImportantContacts.parse reads both a flat JSON list and an object keyed by category,
 * and checks the category order that grouped returns.
 */
package com.sollelor.juniorcollege.util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImportantContactsTest {
    @Test fun readsTheListAndTheByCategoryFormsSplittingNumbers() {
        // A phone string with " / " splits into two numbers, and a phones array is read as given.
        // C has no number and is dropped.
        val list = ImportantContacts.parse("""[{"name":"A","phone":"1111111111 / 2222222222"},{"name":"B","category":"Police","phones":["100"]},{"name":"C"}]""")
        assertEquals(listOf("A" to listOf("1111111111", "2222222222"), "B" to listOf("100")), list.map { it.name to it.phones })
        // A contact with no category falls under OTHER, which is listed ahead of Police.
        assertEquals(listOf(ImportantContacts.OTHER, "Police"), ImportantContacts.grouped(list).map { it.first })
        val byCategory = ImportantContacts.parse("""{"Office":[{"name":"Clerk","email":"o@c.in"}]}""")
        assertEquals(listOf("Office" to "o@c.in"), byCategory.map { it.category to it.email })
    }

    @Test fun blankOrBrokenTextGivesNoContacts() {
        // Null, empty and malformed JSON each give an empty list instead of throwing.
        assertEquals(emptyList<Any>(), ImportantContacts.parse(null) + ImportantContacts.parse("") + ImportantContacts.parse("[{oops"))
    }
}
