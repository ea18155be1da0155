/*
 * Renders an admin screen for two bulk changes to active students: promoting one class (optionally
 * narrowed by stream) into another class and optional batch, and marking a class (optionally
 * narrowed by batch) passed out. It also shows a card that edits the stored "records:lock_before"
 * date. Each selection is remembered Compose state, and LaunchedEffect blocks ask the view model
 * for a live match count, which enables or disables the action buttons. Each action opens a
 * confirm dialog that calls the view model with a callback, and the callback shows the returned
 * message through showMessage and the snackbar.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.util.FlexibleDate
import kotlinx.coroutines.launch
import androidx.compose.ui.platform.LocalContext

/**
 * Admin-only year rollover: promote a whole class to the next one, and mark a
 * batch passed out.
 */
@Composable
fun PromotionScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The cast throws ClassCastException if the application class is not SollelorApp. Every
    // repository below comes from this instance.
    val app = LocalContext.current.applicationContext as SollelorApp
    // viewModel() returns the instance already held by the current ViewModelStoreOwner. The
    // initializer, and the userName captured in it, therefore run only on first creation.
    val vm: PromotionViewModel = viewModel(factory = viewModelFactory {
        initializer { PromotionViewModel(app.studentRepository, app.masterRepository, app.auditRepository, userName) }
    })
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val batches by vm.batches.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Promote.
    var fromClass by remember { mutableStateOf<Long?>(null) }
    // Optional filters use null for "not chosen", and that null is passed straight to the view
    // model calls.
    var fromStream by remember { mutableStateOf<Long?>(null) }
    var toClass by remember { mutableStateOf<Long?>(null) }
    var toBatch by remember { mutableStateOf<Long?>(null) }
    // Holds the last count returned for fromClass/fromStream. It is 0 until a class is chosen,
    // which keeps the promote button disabled.
    var promoteCount by remember { mutableStateOf(0) }
    var showPromoteConfirm by remember { mutableStateOf(false) }

    // Mark passed out.
    var poClass by remember { mutableStateOf<Long?>(null) }
    var poBatch by remember { mutableStateOf<Long?>(null) }
    var poCount by remember { mutableStateOf(0) }
    var showPoConfirm by remember { mutableStateOf(false) }
    // Bumped after each promote or passed-out run, so both counts are fetched again.
    var moves by remember { mutableStateOf(0) }

    // Keep the affected-student counts live as selections change.
    LaunchedEffect(fromClass, fromStream, moves) {
        // Changing either key cancels the running query and starts a new one. Clearing fromClass
        // resets the count to 0 without a call. toClass and toBatch are not keys because they do
        // not change which students match.
        promoteCount = fromClass?.let { vm.countActive(it, fromStream) } ?: 0
    }
    LaunchedEffect(poClass, poBatch, moves) {
        // Same pattern for passed out: the count depends only on poClass and poBatch, and falls to
        // 0 when no class is chosen.
        poCount = poClass?.let { vm.countActiveInBatch(it, poBatch) } ?: 0
    }

    AppScaffold(navController, "Promote / Rollover", "promotion", userName, onLogout) { p ->
        val isAdmin = LocalIsAdmin.current
        // Non-admins get only this message. return@AppScaffold leaves the content lambda, so
        // neither the form nor the SnackbarHost is composed.
        if (!isAdmin) {
            Box(Modifier.padding(p).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Administrators only")
            }
            return@AppScaffold
        }
        Column(
            Modifier.padding(p).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Text(
                "Move a whole class of students to the next class, or mark a passed-out batch. " +
                    "Only ACTIVE students are affected.",
                style = MaterialTheme.typography.bodyMedium
            )

            Spacer(Modifier.height(16.dp))
            // YearLockCard keeps its own state and repository access. It shares nothing with the
            // promote and passed-out controls.
            YearLockCard()

            Spacer(Modifier.height(20.dp))
            Text("Promote to next class", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledDropdown("From class", classes, fromClass, { it.displayName }, { it.id }, { fromClass = it }, Modifier.weight(1f))
                LabeledDropdown("From stream (opt)", streams, fromStream, { it.displayName }, { it.id }, { fromStream = it }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledDropdown("To class", classes, toClass, { it.displayName }, { it.id }, { toClass = it }, Modifier.weight(1f))
                LabeledDropdown("To batch (opt)", batches, toBatch, { it.displayName }, { it.id }, { toBatch = it }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Text("$promoteCount active student(s) match", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(8.dp))
            // All four checks must hold. For example, fromClass 3 with toClass 3 stays disabled,
            // as does any pair whose live count is 0.
            val canPromote = fromClass != null && toClass != null && fromClass != toClass && promoteCount > 0
            Button(onClick = { showPromoteConfirm = true }, enabled = canPromote, modifier = Modifier.fillMaxWidth()) {
                Text("Promote $promoteCount student(s)")
            }

            Spacer(Modifier.height(28.dp))
            Text("Mark passed out", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LabeledDropdown("Class", classes, poClass, { it.displayName }, { it.id }, { poClass = it }, Modifier.weight(1f))
                LabeledDropdown("Batch (opt)", batches, poBatch, { it.displayName }, { it.id }, { poBatch = it }, Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Text("$poCount active student(s) match", style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(8.dp))
            // Only a class and a nonzero count are needed here. The batch filter is optional and
            // is not checked.
            OutlinedButton(onClick = { showPoConfirm = true }, enabled = poClass != null && poCount > 0,
                modifier = Modifier.fillMaxWidth()) {
                Text("Mark $poCount passed out")
            }
            Spacer(Modifier.height(24.dp))
        }
        // Shows the messages that showMessage posts from the view model callbacks.
        SnackbarHost(snackbar)
    }

    if (showPromoteConfirm) {
        // This dialog is composed outside AppScaffold and appears only after the enabled button
        // sets the flag. On confirm, the delegated state is copied into locals because Kotlin
        // cannot smart-cast delegated properties to non-null. The flag is then cleared whether or
        // not the call was made.
        AlertDialog(
            onDismissRequest = { showPromoteConfirm = false },
            title = { Text("Promote students?") },
            text = { Text("Move $promoteCount active student(s) to the selected class? Their records and cloud data update on next sync.") },
            confirmButton = {
                TextButton(onClick = {
                    val f = fromClass
                    val t = toClass
                    if (f != null && t != null) vm.promote(f, fromStream, t, toBatch) { m -> showMessage(scope, snackbar, m); moves++ }
                    showPromoteConfirm = false
                }) { Text("Promote") }
            },
            dismissButton = { TextButton(onClick = { showPromoteConfirm = false }) { Text("Cancel") } }
        )
    }
    if (showPoConfirm) {
        // Same flow as the promote dialog: poClass is read into a local for the null check, and
        // poBatch is passed through as-is, null included.
        AlertDialog(
            onDismissRequest = { showPoConfirm = false },
            title = { Text("Mark passed out?") },
            text = { Text("Set $poCount student(s) to Passed Out? They stop appearing in Active lists.") },
            confirmButton = {
                TextButton(onClick = {
                    val cid = poClass
                    if (cid != null) vm.markPassedOut(cid, poBatch) { m -> showMessage(scope, snackbar, m); moves++ }
                    showPoConfirm = false
                }) { Text("Mark passed out") }
            },
            dismissButton = { TextButton(onClick = { showPoConfirm = false }) { Text("Cancel") } }
        )
    }
}

/**
 * Year-wise edit lock: pick a date and records before it become read-only.
 */
@Composable
fun YearLockCard() {
    val app = LocalContext.current.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // The empty initial value makes the card show "Nothing is locked" until the stored setting
    // first arrives.
    val saved by app.timetableRepository
        .observeSetting("records:lock_before")
        .collectAsState(initial = "")
    // Keying remember on saved resets the editable draft to the stored value whenever the setting
    // changes, for example right after a lock or an unlock is written.
    var date by remember(saved) { mutableStateOf(saved) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Lock old years (read-only)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // A blank saved value means unlocked. Any other value is passed to
            // FlexibleDate.toDisplay for the message.
            Text(
                if (saved.isBlank()) "Nothing is locked. After the rollover, lock everything before the new session starts so last year's attendance, fees and marks can't be changed by mistake."
                else "Locked: everything before ${FlexibleDate.toDisplay(saved)} — attendance, staff attendance, fee payments and the marks of exams before it can be seen but not changed.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(6.dp))
            DateField("Lock everything before", date, { date = it }, Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The draft is parsed with FlexibleDate.tryParse and written in ISO_LOCAL_DATE
                // form (yyyy-MM-dd). If parsing returns null, nothing is written and no message is
                // shown. The button is enabled only when the draft is non-blank and differs from
                // saved.
                Button(
                    onClick = {
                        val iso = FlexibleDate.tryParse(date)
                            ?.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE)
                        if (iso != null) scope.launch { app.timetableRepository.setSetting("records:lock_before", iso) }
                    },
                    enabled = date.isNotBlank() && date != saved
                ) { Text("Lock from this date") }
                // Unlock writes an empty string. That makes saved blank, which switches the text
                // back to "Nothing is locked" and hides this button.
                if (!saved.isBlank()) {
                    OutlinedButton(onClick = { scope.launch { app.timetableRepository.setSetting("records:lock_before", "") } }) {
                        Text("Unlock")
                    }
                }
            }
        }
    }
}

/**
 * showSnackbar suspends until the snackbar is dismissed, so it is launched in the screen's
 * coroutine scope. That lets the view model callback return at once, and a pending snackbar is
 * cancelled when the screen leaves composition.
 */
private fun showMessage(scope: kotlinx.coroutines.CoroutineScope, s: SnackbarHostState, m: String) {
    scope.launch { s.showSnackbar(m) }
}
