/*
 * A student's gender as stored in the students table (by constant name).
 */
package com.sollelor.juniorcollege.data.local.entity

/** Gender choices of the student form and the CSV (`MALE/FEMALE/OTHER`). */
enum class Gender { MALE, FEMALE, OTHER }
