/*
 * Today's date as the office screens store dates.
 */
package com.sollelor.juniorcollege.ui.screens.office

import java.time.LocalDate

/** Today as yyyy-MM-dd. */
fun todayIso(): String = LocalDate.now().toString()
