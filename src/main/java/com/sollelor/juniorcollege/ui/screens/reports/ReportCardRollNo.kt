/*
 * A StudentEntity-to-rollNo lambda, alongside the other roll-number selectors in this package.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity

internal val reportCardRollNo = { it: StudentEntity -> it.rollNo }
