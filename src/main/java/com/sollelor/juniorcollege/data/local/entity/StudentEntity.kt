/*
 * Maps each student status to its on-screen label. The when has no else, so a new enum constant
 * fails compilation until it is labelled here.
 */
package com.sollelor.juniorcollege.data.local.entity

/** UI-facing display names for [StudentStatus]. Logic keeps using the enum. */
fun StudentStatus.displayName(): String = when (this) {
    StudentStatus.ACTIVE -> "Active"
    StudentStatus.INACTIVE -> "Inactive"
    // Labels differ from constant names: TRANSFER shows "CLC".
    StudentStatus.TRANSFER -> "CLC"
    StudentStatus.CANCELLED -> "Delete"
    StudentStatus.PASSED_OUT -> "Passed Out"
    StudentStatus.DISCONTINUED -> "Discontinued"
    StudentStatus.EX_REGULAR -> "Ex-Regular"
}
