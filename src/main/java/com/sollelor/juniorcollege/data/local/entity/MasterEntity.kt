/*
 * The common shape of the named master rows (class, stream, section), so screens can look a name
 * up by id in any of their lists.
 */
package com.sollelor.juniorcollege.data.local.entity

/** A master row with a local id and a name. */
interface MasterEntity {
    /** Local primary key. */
    val id: Long

    /** Name shown in pickers and reports. */
    val name: String
}
