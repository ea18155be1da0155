/*
 * Selector lambda that reads rollNo from a StudentEntity and returns it unchanged.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal val rollNoOf = { it: StudentEntity -> it.rollNo }
