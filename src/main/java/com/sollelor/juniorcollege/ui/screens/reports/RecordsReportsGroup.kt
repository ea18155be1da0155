/*
 * Builds the student-records and printables section of the reports menu: ten ReportsNavCard calls
 * stacked inside a Column, covering data checks, photos, certificates, the holiday calendar, ID
 * cards and the annual report. Every card's action comes from its own click helper, each given the
 * one NavController this class holds. Unlike the exams section, nothing here is gated, so all ten
 * cards always show, in the order written, with an 8 dp spacer between neighbours and none after
 * the last.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

/**
 * As a ColumnScope extension, Group can only be called from inside a Column's content lambda, and
 * the cards land wherever in that column the call sits.
 */
class RecordsReportsGroup(val navController: NavController) {
    @Composable
    fun ColumnScope.Group() {
        // The description is just a string argument; the field checks it lists are not made in
        // this file, so editing the text changes no behaviour here.
        ReportsNavCard("Missing Details", "Students missing a photo, contact, DOB, parents, address, caste, PEN, APAAR, session, subjects or MIL — by class, with Excel", "data_quality", dataQualityClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Photo Mode", "Take the missing student photos one after another with the camera", "photo_mode", photoModeClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Passport Photos", "Crop a class's photos to passport size around the face, save them, and get all as one ZIP (ROLLNO-NAME.jpg)", "passport_photos", passportPhotosClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Duplicate Finder", "Students who look like they were entered twice (name + DOB, phone, PEN, APAAR…)", "duplicate_students", duplicateFinderClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Certificate Report", "Which admission documents each student is missing — pick columns, CSV/PDF", "certificate_report", certificateReportClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Certificate Register", "Every numbered certificate issued (XYZC/2026/0001…), with cancel and CSV", "certificate_register", certificateRegisterClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Holiday Calendar", "Mark Sundays / holidays so they're left out of attendance %", "holidays", holidayCalendarClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Student ID Cards", "ID cards for a whole class, for the PVC card printer (one card per page, card size)", "id_cards", studentIdCardsClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Merit Certificates", "Prize or participation certificates for a whole event at once — also added to achievements", "merit_certificates", meritCertificatesClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Annual Report (PDF)", "The session in one printable report — strength, results, toppers, achievements, events with photos", "annual_report", annualReportClick(navController))
    }
}
