/*
 * The student table a count-table row of the Reports screen opens: the students the route's
 * arguments select, one line each (roll, name, class and the extra column), with a CSV export.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.os.Bundle
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.AppScaffold

/** The filtered student table (drawer form); [args] are the route's arguments. */
@Composable
fun ReportStudentTableScreen(navController: NavController, userName: String, onLogout: () -> Unit, args: Bundle?) {
    // The context serves two purposes: it is cast to SollelorApp for the repositories, and the
    // export button hands it to exportCsv so the share sheet can open.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The initializer runs only when this navigation entry has no ReportStudentTableViewModel yet.
    // filterOf(args) is therefore read once, and recompositions or config changes keep the first
    // filter.
    val vm: ReportStudentTableViewModel = viewModel(factory = viewModelFactory {
        initializer { ReportStudentTableViewModel(app.studentRepository, app.examModuleRepository, ReportStudentTableViewModel.filterOf(args)) }
    })
    // A missing or blank title falls back to "Students". The same string becomes the CSV file name
    // through FileNames.export.
    val title = args?.getString("title").orEmpty().ifBlank { "Students" }
    // An empty extraCol hides the fourth column. extraValue matches names case-insensitively and
    // returns "" for an unknown name, so a misspelt column shows up blank rather than hidden.
    val extraCol = args?.getString("extraCol").orEmpty()
    // The initial value is the empty list, so "0 student(s)" and a disabled export can flash until
    // the repository's first emission.
    val rows by vm.students.collectAsState()

    AppScaffold(navController, title, "report_student_table", userName, onLogout) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            Text("${rows.size} student(s)", fontWeight = FontWeight.Bold)
            // The export reads vm.students.value, the same list shown below, so the file matches
            // what is on screen.
            OutlinedButton(onClick = { vm.exportCsv(context, title, extraCol) }, enabled = rows.isNotEmpty()) { Text("Export CSV") }
            LazyColumn {
                // LazyColumn requires unique keys, and two students sharing an id would throw.
                items(rows, key = { it.id }) { s ->
                    Row(Modifier.padding(vertical = 6.dp)) {
                        Text(s.rollNo, Modifier.width(48.dp))
                        Text(s.studentName, Modifier.weight(1f))
                        Text(s.className, Modifier.width(64.dp))
                        // This header-less column is added only when extraCol names one, so rows
                        // keep the three fixed widths otherwise.
                        if (extraCol.isNotBlank()) Text(extraValue(s, extraCol), Modifier.width(96.dp))
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
