/*
 * Student lifecycle states; screens show the displayName labels, not these constant names.
 */
package com.sollelor.juniorcollege.data.local.entity

enum class StudentStatus {
    ACTIVE, INACTIVE, TRANSFER, CANCELLED,
    PASSED_OUT,
    DISCONTINUED,
    EX_REGULAR
}
