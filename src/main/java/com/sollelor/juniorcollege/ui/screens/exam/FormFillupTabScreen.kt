/*
 * Board exam form fill-up: the active Second Year students (then the ex-regulars), each with a
 * tick for "form filled", a search over name and roll number, and the done / total counts.
 * Runs through FormFillupTabViewModel; a tick is saved on the student at once.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.StudentStatus
import com.sollelor.juniorcollege.ui.components.AppScaffold

/** The form fill-up drawer screen. */
@Composable
fun FormFillupTabScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val app = LocalContext.current.applicationContext as SollelorApp
    val vm: FormFillupTabViewModel = viewModel(factory = viewModelFactory {
        initializer { FormFillupTabViewModel(app.studentRepository, app.masterRepository) }
    })
    val query by vm.queryState.collectAsState()
    val students by vm.students.collectAsState()
    val done by vm.doneCount.collectAsState()
    val total by vm.totalCount.collectAsState()

    AppScaffold(navController, "Form Fill-Up", "form_fillup_tab", userName, onLogout) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 16.dp)) {
            Text("$done of $total done · ${total - done} pending", style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(vertical = 8.dp))
            OutlinedTextField(query, vm::onQueryChange, label = { Text("Search name or roll") },
                singleLine = true, modifier = Modifier.fillMaxWidth())
            if (students.isEmpty()) {
                Text("No Second Year students found.", color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(top = 12.dp))
            }
            LazyColumn(contentPadding = PaddingValues(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                items(students, key = { it.id }) { s ->
                    ListItem(
                        headlineContent = { Text(s.studentName) },
                        supportingContent = {
                            Text("Roll ${s.rollNo.ifBlank { "-" }}" + if (s.status == StudentStatus.EX_REGULAR) " · ex-regular" else "")
                        },
                        trailingContent = { Checkbox(s.formFillupDone, { vm.setDone(s, it) }) },
                    )
                }
            }
        }
    }
}
