/*
 * Pairs two counts, present and marked, read as one query row.
 */
package com.sollelor.juniorcollege.data.local.dao

data class StudentDaysCount(val present: Int, val marked: Int)
