/*
 * Builds the exams-and-results section of the reports menu as a run of ReportsNavCard calls inside
 * a Column. Each card gets a title, a one-line description, a short key string and an action made
 * by a click helper from the shared NavController. Cards appear in call order with 8 dp spacers
 * between them, and a final marks-entry card is added only when canUse allows the exams module.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import com.sollelor.juniorcollege.ui.canUse

/**
 * Group reads navController from this property, so one instance serves every card in the section.
 */
class ExamsReportsGroup(val navController: NavController) {
    @Composable
    fun ColumnScope.Group() {
        // These calls run during composition, so each click helper is called again whenever this
        // section recomposes.
        ReportsNavCard("Exam Result Sheet", "Every student's total, % and division for an exam by class + stream", "exam_result_sheet", examResultSheetClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Exam Analysis", "Pass rate, toppers, weakest subjects, and who improved or dropped since the last exam", "exam_analysis", examAnalysisClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Form Fill-Up Status", "+2 Second Year board-exam form fill-up (October) — who's done, who's pending", "form_fillup_report", formFillUpReportClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Board Exam Readiness", "+2 Second Year — one view for form fill-up, govt numbers, documents & attendance gaps", "board_exam_readiness", boardExamReadinessClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("At-Risk Students", "Below 75% attendance or failing the latest exam", "at_risk_students", atRiskStudentsClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Marks Entry Tracker", "For an exam: which class + subject still has marks to enter, and whose subject it is", "marks_tracker", marksTrackerClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Board Results & Toppers", "+2 board marks for each student, pass % by stream, toppers and a toppers poster PDF", "board_results", boardResultsClick(navController))
        Spacer(Modifier.height(8.dp))
        ReportsNavCard("Teacher Workload", "Periods a week for every teacher from the timetable, busiest day, free periods, clashes", "teacher_workload", teacherWorkloadClick(navController))
        // Only shown to users allowed to use the exams module.
        if (canUse("exams")) {
            // The spacer sits inside the branch so that, when the card is left out, no trailing
            // gap follows Teacher Workload.
            Spacer(Modifier.height(8.dp))
            ReportsNavCard("Enter Class Marks", "Type a whole class's marks for one subject on a single screen", "class_marks_entry", classMarksEntryClick(navController))
        }
    }
}
