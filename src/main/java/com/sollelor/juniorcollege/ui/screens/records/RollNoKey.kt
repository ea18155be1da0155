/*
 * Sorts students by roll number compared as text, so "10" precedes "2".
 */
package com.sollelor.juniorcollege.ui.screens.records

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

private val rollNoKey: (StudentEntity) -> Comparable<*> = { it.rollNo }
