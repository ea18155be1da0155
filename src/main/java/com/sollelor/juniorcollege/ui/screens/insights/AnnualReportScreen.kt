/*
 * The session in one report: strength by class (boys and girls), the board results of the
 * session's exam year with the pass rate by stream and the toppers, and the students'
 * achievements of the session. It is shown on screen and shared as a printable PDF table.
 */
package com.sollelor.juniorcollege.ui.screens.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AchievementEntity
import com.sollelor.juniorcollege.data.local.entity.BoardResultEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.screens.office.toast
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.Insights
import com.sollelor.juniorcollege.util.PdfExporter
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One line of the annual report: its [section], what it tells ([item]) and the [figure]. */
data class AnnualLine(val section: String, val item: String, val figure: String)

/**
 * The report of the session that ends with board exam year [year] (1 April of the year before to
 * 31 March of [year]): strength of the current students by class, the year's board results and
 * toppers, and the achievements dated within the session.
 */
fun annualReport(
    year: Int,
    students: List<StudentEntity>,
    classes: List<ClassEntity>,
    streams: List<StreamEntity>,
    results: List<BoardResultEntity>,
    achievements: List<AchievementEntity>,
): List<AnnualLine> {
    /**
     * Lines are appended section by section (Strength, board results, Toppers, Achievements). The
     * screen relies on this grouping to place a heading above each run of lines.
     */
    val lines = mutableListOf<AnnualLine>()
    /**
     * Only ACTIVE students count toward strength. The board results and achievements below look
     * names up in all of students, so students who are no longer active still appear there.
     */
    val active = students.filter { it.status == StudentStatus.ACTIVE }
    val classNames = classes.associate { it.id to it.name }
    /**
     * The group key is the class-table name for the student's classId. It falls back to the
     * student's own className, and then to "No class", including when the classId matches no
     * class. toSortedMap orders classes as plain strings. Example: three students in "XI Science",
     * two MALE and one FEMALE, give the figure "3 (2 boys, 1 girls)". Students with any other
     * gender count in the size but in neither the boys nor the girls.
     */
    active.groupBy { it.classId?.let { c -> classNames[c] } ?: it.className.ifBlank { "No class" } }.toSortedMap()
        .forEach { (name, of) ->
            lines += AnnualLine("Strength", name, "${of.size} (${of.count { it.gender == Gender.MALE }} boys, ${of.count { it.gender == Gender.FEMALE }} girls)")
        }
    /**
     * The total is the number of active students, which is the sum of the class sizes above.
     */
    lines += AnnualLine("Strength", "Total", "${active.size}")
    val streamNames = streams.associate { it.id to it.name }
    val byId = students.associateBy { it.id }
    /**
     * examYear is compared as text with year.toString(), so 2025 matches "2025" only. Results with
     * a blank result are left out. mapNotNull drops results whose studentId matches no student.
     */
    val rows = results.filter { it.examYear == year.toString() && it.result.isNotBlank() }.mapNotNull { r ->
        val s = byId[r.studentId] ?: return@mapNotNull null
        Insights.BoardRow(s.id, s.studentName, s.streamId?.let { streamNames[it] }.orEmpty(),
            Insights.boardPercent(r.totalMarks, r.maxMarks), r.result)
    }
    val analysis = Insights.boardAnalysis(rows)
    /**
     * The overall line is always added, even for a year with no results, as "passed of entered"
     * with the percent formatted by Insights.fmtNum.
     */
    lines += AnnualLine("Board results $year", "Passed", "${analysis.overall.passed} of ${analysis.overall.entered} (${Insights.fmtNum(analysis.overall.percent)}%)")
    analysis.byStream.forEach { lines += AnnualLine("Board results $year", it.label.ifBlank { "No stream" }, "${it.passed} of ${it.entered} (${Insights.fmtNum(it.percent)}%)") }
    /**
     * At most five toppers are listed, numbered from 1 in the order Insights.toppers returns them.
     */
    Insights.toppers(rows, 5).forEachIndexed { i, t -> lines += AnnualLine("Toppers", "${i + 1}. ${t.name}", "${Insights.fmtNum(t.percent)}%") }
    /**
     * For year 2025 the range is "2024-04-01".."2025-03-31". The check below compares strings,
     * which follows calendar order for yyyy-MM-dd dates, and both ends are included.
     */
    val from = "${year - 1}-04-01"; val to = "$year-03-31"
    /**
     * Deleted achievements are skipped, and the rest are listed by date string, earliest first.
     */
    achievements.filter { !it.isDeleted && it.date in from..to }.sortedBy { it.date }.forEach { a ->
        lines += AnnualLine("Achievements", "${byId[a.studentId]?.studentName.orEmpty()} — ${a.title}",
            listOf(a.position, a.level, FlexibleDate.toDisplay(a.date)).filter { it.isNotBlank() }.joinToString(" · "))
    }
    /**
     * With a valid year the list always holds at least the strength total and the overall board
     * line.
     */
    return lines
}

/** The annual report of a session on screen, and shared as a PDF. */
@Composable
fun AnnualReportScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The context is used to build the PDF file, to share it and to show the failure toast.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The scope is tied to this composition, so a PDF build still running when the screen leaves
    // is cancelled.
    val scope = rememberCoroutineScope()
    // Both filters are null here. annualReport itself picks out the ACTIVE students for strength
    // and uses everyone returned here for name lookups.
    val students by app.studentRepository.filterForList(null, null).collectAsState(initial = emptyList())
    val classes by app.masterRepository.classes().collectAsState(initial = emptyList())
    val streams by app.masterRepository.allStreams().collectAsState(initial = emptyList())
    val results by app.boardResultRepository.observeAll().collectAsState(initial = emptyList())
    val achievements by app.officeRepository.observeAchievements().collectAsState(initial = emptyList())
    // The field starts at the current calendar year, taken as the board exam year of the session.
    var yearText by remember { mutableStateOf(LocalDate.now().year.toString()) }
    // A year is accepted only when the text is exactly four digits. "202" gives null, which shows
    // the error and hides the share button.
    val year = yearText.toIntOrNull()?.takeIf { yearText.length == 4 }
    // The report is recomputed on every recomposition from the latest values of all five flows. It
    // is empty while the year is invalid.
    val lines = year?.let { annualReport(it, students, classes, streams, results, achievements) }.orEmpty()

    // The route "annual_report" is passed as this screen's current route to the scaffold.
    AppScaffold(navController, "Annual report", "annual_report", userName, onLogout) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            item {
                // Input is cut down to digits and to four characters, so pasted text such as
                // "20-25x" becomes "2025".
                OutlinedTextField(yearText, { yearText = it.filter(Char::isDigit).take(4) },
                    label = { Text("Board exam year of the session") }, singleLine = true, isError = year == null,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
            }
            // The error text takes the place of the share button, so no PDF can be built without a
            // valid year.
            if (year == null) item { Text("Enter the year as four digits, e.g. 2025.", color = MaterialTheme.colorScheme.error) }
            else item {
                // The button captures lines and year as they were in this composition, so the PDF
                // matches what is on screen when it is tapped.
                Button(modifier = Modifier.fillMaxWidth(), onClick = {
                    scope.launch {
                        // first() reads the college details once. With no stored details, the PDF
                        // carries the placeholder name.
                        val college = app.masterRepository.collegeDetails().first()?.name ?: "EXAMPLE ACADEMY"
                        // The file is built on the IO dispatcher so the main thread is not
                        // blocked. A null uri means it could not be built.
                        val uri = withContext(Dispatchers.IO) {
                            // For year 2025 the title is "Annual Report 2024-25" and the file name
                            // is "annual_report_2025". Each AnnualLine becomes one three-cell row
                            // under the Section, Item and Figure headers.
                            DocPdf.table(context, DocPdf.TablePrint(college, "Annual Report ${year - 1}-${year % 100}",
                                "Session 1 April ${year - 1} to 31 March $year", listOf("Section", "Item", "Figure"),
                                lines.map { listOf(it.section, it.item, it.figure) }, listOf(1.2f, 2.5f, 2f), setOf(0, 1, 2), false),
                                "annual_report_$year")
                        }
                        // On success the PDF goes to the share sheet; otherwise only a toast is
                        // shown.
                        if (uri != null) PdfExporter.sharePdf(context, uri) else toast(context, "Could not build the PDF")
                    }
                }) { Text("Share as PDF") }
            }
            // A section's heading goes above its first line.
            items(lines.indices.toList()) { i ->
                val l = lines[i]
                Column {
                    // A heading is shown for the first line and wherever the section changes from
                    // the previous line. This works because annualReport keeps each section's
                    // lines together.
                    if (i == 0 || lines[i - 1].section != l.section) {
                        Text(l.section, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
                    }
                    // Each line reads "item: figure", for example "Total: 120".
                    Text("${l.item}: ${l.figure}", style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}
