/*
 * Supplies the roll-number key used to sort defaulter rows within each group.
 */
package com.sollelor.juniorcollege.ui.screens.reports

val DefaulterRollNoSelector = { d: DefaulterRow -> d.rollNo }
