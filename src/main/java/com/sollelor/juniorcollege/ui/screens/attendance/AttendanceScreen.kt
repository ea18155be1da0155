/*
 * Runs the attendance-marking screen. It builds an AttendanceViewModel from the application's
 * repositories and collects its state flows. It narrows classes and streams to a teacher's own
 * class-stream pairs. It then renders filter dropdowns, a date picker limited to today or earlier,
 * status notes and a searchable list of Present/Absent rows, with a fixed Save button and upload
 * progress below. Data moves one way: the view model's flows drive the UI, and user actions go
 * back to it through calls such as setDate, selectClass, setStatus, markAllPresent, save and
 * retryAllUploads. Search text, picker visibility and filter collapse are local remembered state,
 * and AttendanceRow is a stateless row that only reports taps.
 */
package com.sollelor.juniorcollege.ui.screens.attendance

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.AttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.ui.components.rememberMyStaff
import com.sollelor.juniorcollege.ui.nav.Routes
import com.sollelor.juniorcollege.ui.theme.SollelorGreen
import com.sollelor.juniorcollege.util.FlexibleDate
import com.sollelor.juniorcollege.util.SupabaseConfig
import java.util.Locale

/**
 * `initialDate` is handed to the view model as the starting date (null = its default).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttendanceScreen(
    navController: NavController,
    userName: String,
    userId: Long?,
    initialDate: String? = null,
    onLogout: () -> Unit,
) {
    // Repositories and the application scope come from the application object; the cast throws at
    // runtime if the application class is not SollelorApp.
    val app = LocalContext.current.applicationContext as SollelorApp
    // The sync repository is passed only when Supabase is configured.
    val vm: AttendanceViewModel = viewModel(
        factory = viewModelFactory {
            // The initializer runs only when no AttendanceViewModel exists yet for this owner, so
            // userId and initialDate are captured at first creation and later recompositions with
            // other values do not rebuild it.
            initializer {
                AttendanceViewModel(
                    app.studentRepository, app.attendanceRepository, app.masterRepository,
                    app.holidayRepository, userId, initialDate,
                    app.syncRepository.takeIf { SupabaseConfig.isConfigured() },
                    app.applicationScope, app.attendanceRepository.observeNotUploaded(),
                )
            }
        },
    )
    // collectAsState turns each view-model flow into Compose state, so any emission recomposes the
    // parts of the screen that read it.
    val state by vm.state.collectAsState()
    val loadedForDate by vm.loadedForDate.collectAsState()
    val allClasses by vm.classes.collectAsState()
    val batches by vm.batches.collectAsState()
    val sections by vm.sections.collectAsState()
    val allStreams by vm.streams.collectAsState()

    // Teacher scope: a teacher marks only the classes they teach; admin/office sees everything.
    // Classes are matched to streams by the "<class> <stream>" pair from their staff record.
    val me = rememberMyStaff()
    // LocalIsAdmin is read from the composition, so it is whatever value an ancestor provided for
    // this subtree.
    val isAdmin = LocalIsAdmin.current
    // mine is null, meaning no scoping, for an admin, when no staff record is found, or when the
    // staff record lists no classes. Otherwise it holds trimmed lowercase "<class> <stream>" keys,
    // e.g. [" 11th Science"] gives {"11th science"}.
    val mine = if (isAdmin || me == null) null
    else me.classList().map { it.trim().lowercase() }.toSet().takeIf { it.isNotEmpty() }
    // A class stays if at least one stream forms an exact key with it, joined by a single space
    // and lowercased. With class "11th", streams "Science" and "Arts" and mine {"11th science"},
    // "11th" is kept.
    val classes = if (mine == null) allClasses else allClasses.filter { c ->
        allStreams.any { s -> "${c.name} ${s.name}".lowercase() in mine }
    }
    // Streams in scope: those that pair with at least one class in the teacher's list.
    val streams = if (mine == null) allStreams else allStreams.filter { s ->
        allClasses.any { c -> "${c.name} ${s.name}".lowercase() in mine }
    }
    // Hand the class+stream scope to the view model as a set of (classId, streamId) pairs.
    // null (admin/office) = no scoping.
    androidx.compose.runtime.LaunchedEffect(mine, allClasses, allStreams) {
        // Reruns whenever the scope or either master list changes. It passes id pairs rather than
        // the two filtered lists, so a teacher with "11th science" and "12th arts" sees both
        // classes and both streams in the dropdowns, but only the pairs (11th, Science) and (12th,
        // Arts) are allowed.
        vm.setAllowedClasses(
            mine?.let { keys ->
                allClasses.flatMap { c ->
                    allStreams.filter { s -> "${c.name} ${s.name}".lowercase() in keys }
                        .map { s -> c.id to s.id }
                }.toSet()
            },
        )
    }

    // The register's student list; it drives the counts, bulk marking, the note text and whether
    // the list or the empty message is shown.
    val students by vm.filteredStudents.collectAsState()
    // Active students the filters hide from this register. See AttendanceViewModel.excludedStudents.
    val excludedStudents by vm.excludedStudents.collectAsState()
    // savedCount is compared with students.size below to tell a partly saved register from a fully
    // saved one.
    val savedCount by vm.alreadySavedCount.collectAsState()
    // Count behind the not-uploaded banner; it is shown only while greater than zero.
    val notUploadedCount by vm.notUploadedCount.collectAsState()
    // Whether the excluded-students line shows the names. It is local UI state only and survives
    // changes of filter.
    var excludedExpanded by remember { mutableStateOf(false) }
    // Drives the holiday note and its error-coloured background.
    val isHoliday by vm.isHolidayDate().collectAsState()
    // Remembered so the same host instance receives showSnackbar calls across recompositions.
    val snackbar = remember { SnackbarHostState() }
    var showDatePicker by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    // Starts expanded. The collapse effect below is keyed on students.isEmpty(), so it fires only
    // when the list goes from empty to non-empty or back, and a manual Hide or Show in between
    // stays until the next such change.
    var filtersExpanded by remember { mutableStateOf(true) }

    // Collapse the filter block once students are loaded; reopen it while the list is empty.
    LaunchedEffect(students.isEmpty()) { filtersExpanded = students.isEmpty() }

    // setDate is always given ISO yyyy-MM-dd text from the picker. dateLabel is the display form
    // of state.date used in every message on this screen.
    val dateLabel = FlexibleDate.toDisplay(state.date)

    // Recomputed only when students or search change. The match is a case-insensitive substring
    // test on name or roll number, so "12" matches roll "A12". Only the rendered rows use this
    // list.
    val visible = remember(students, search) {
        val q = search.trim().lowercase()
        if (q.isEmpty()) students
        else students.filter { it.studentName.lowercase().contains(q) || it.rollNo.lowercase().contains(q) }
    }
    // P/A counts: anything not explicitly ABSENT counts as present.
    val present = students.count { state.markedStatus[it.id] != AttendanceStatus.ABSENT }
    // absent is derived by subtraction, so P + A always equals the full list size.
    val absent = students.size - present

    // Each selected id is looked up in the scoped lists; an id that is not found is dropped. E.g.
    // "11th  ·  A  ·  Science". When nothing matches, the joined text is empty and "No class
    // selected" is shown.
    val filterSummary = listOfNotNull(
        classes.firstOrNull { it.id == state.classId }?.name,
        batches.firstOrNull { it.id == state.batchId }?.name,
        sections.firstOrNull { it.id == state.sectionId }?.name,
        streams.firstOrNull { it.id == state.streamId }?.name,
    ).joinToString("  ·  ").ifBlank { "No class selected" }

    // Show a confirmation snackbar when a save succeeds.
    LaunchedEffect(state.saved) {
        // The effect restarts only when saved changes, so the snackbar appears once per
        // false-to-true change. If saved flips back while the snackbar is showing, the effect is
        // cancelled and the snackbar goes with it.
        if (state.saved) {
            // showSnackbar suspends until the message is dismissed or times out.
            snackbar.showSnackbar("Attendance saved for $dateLabel")
        }
    }

    // Only today or earlier can be picked, never a future date.
    if (showDatePicker) {
        // Computed once each time the dialog enters composition. It takes today's local year,
        // month and day and pins them to 23:59:59 UTC, because the picker reports each day as its
        // UTC-midnight millis. So today's midnight value is ≤ the limit and tomorrow's is not.
        val todayEndUtc = remember {
            val c = java.util.Calendar.getInstance()
            java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply {
                // clear() resets every field, including milliseconds, so only the set date and
                // time contribute to timeInMillis.
                clear()
                set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH),
                    c.get(java.util.Calendar.DAY_OF_MONTH), 23, 59, 59)
            }.timeInMillis
        }
        // Days after the limit are greyed out in the picker and cannot be chosen.
        val pickerState = rememberDatePickerState(selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long) = utcTimeMillis <= todayEndUtc
        })
        // Both dismissing the dialog and Cancel only close it; only OK can change the date.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        val picked = java.time.Instant.ofEpochMilli(millis)
                            .atZone(java.time.ZoneOffset.UTC).toLocalDate()
                        // The millis are read back in UTC, matching the picker's UTC-midnight
                        // convention, so the chosen day does not shift with the device time zone.
                        // A null selection just closes the dialog.
                        vm.setDate(picked.format(java.time.format.DateTimeFormatter.ISO_LOCAL_DATE))
                    }
                    showDatePicker = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancel") } },
        ) { DatePicker(state = pickerState) }
    }

    // The scaffold's content padding is applied before the Column's own 16dp.
    AppScaffold(navController, "Attendance", "attendance_mark", userName, onLogout) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .padding(16.dp),
        ) {
            // ── Compact header ──
            if (filtersExpanded) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Date: $dateLabel",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Only sets the flag; the dialog above is composed on the next recomposition.
                    OutlinedButton(onClick = { showDatePicker = true }) { Text("📅 Change Date") }
                }

                Spacer(Modifier.height(8.dp))

                // Teacher's allowed classes (from the Staff record) — noted so it's clear why the list is short.
                if (mine != null) {
                    // Shown only when scoping applies, to explain a shortened class list.
                    Text(
                        "Only your classes (Classes taught in the Staff Directory).",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }

                // Class uses the scoped list while Batch is unscoped; each selection goes straight
                // to the view model.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    LabeledDropdown(
                        label = "Class", items = classes,
                        selectedId = state.classId, getId = { it.id }, getLabel = { it.name },
                        onSelect = vm::selectClass, modifier = Modifier.weight(1f),
                    )
                    LabeledDropdown(
                        label = "Batch", items = batches,
                        selectedId = state.batchId, getId = { it.id }, getLabel = { it.name },
                        onSelect = vm::selectBatch, modifier = Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Section is unscoped; Stream uses the scoped list.
                    LabeledDropdown(
                        label = "Section", items = sections,
                        selectedId = state.sectionId, getId = { it.id }, getLabel = { it.name },
                        onSelect = vm::selectSection, modifier = Modifier.weight(1f),
                    )
                    LabeledDropdown(
                        label = "Stream", items = streams,
                        selectedId = state.streamId, getId = { it.id }, getLabel = { it.name },
                        onSelect = vm::selectStream, modifier = Modifier.weight(1f),
                    )
                }

                // Hiding is offered only with students loaded. With an empty list the collapse
                // effect keeps the filters open anyway.
                if (students.isNotEmpty()) {
                    TextButton(
                        onClick = { filtersExpanded = false },
                        modifier = Modifier.align(Alignment.End),
                    ) { Text("Hide filters") }
                }
            } else {
                // Collapsed after students load — one summary line, tap to re-filter.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { filtersExpanded = true },
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // A single ellipsized line. Tapping the surrounding Surface sets
                    // filtersExpanded and brings the dropdowns back.
                    Text(
                        "📅 $dateLabel  ·  $filterSummary  ·  tap to change",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    )
                }
            }

            // Sunday is a weekly holiday; a register dated on it gets a warning note below.
            val isSunday = remember(state.date) {
                // Any parse failure, including the null that trips !!, yields false, so a date not
                // in yyyy-MM-dd form just gets no Sunday warning. Parsing and the Calendar both
                // use the default time zone, so the weekday matches the written date.
                runCatching {
                    val c = java.util.Calendar.getInstance().apply {
                        time = java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(state.date)!!
                    }
                    c.get(java.util.Calendar.DAY_OF_WEEK) == java.util.Calendar.SUNDAY
                }.getOrDefault(false)
            }
            // First match wins: holiday, then Sunday, then partly saved, then fully saved. With
            // savedCount 12 and 30 students, the partly-saved text is shown; with savedCount 0
            // there is no note.
            val note: String? = when {
                isHoliday -> "$dateLabel is a holiday — this attendance is left out of % reports."
                isSunday -> "$dateLabel is a Sunday — a holiday: attendance saved on it is left out of % reports. Check the date."
                savedCount > 0 && savedCount < students.size ->
                    "Only $savedCount of these ${students.size} students are saved for $dateLabel. Check and save."
                savedCount > 0 ->
                    "Already saved for $dateLabel (all ${students.size}). Saving again updates it."
                else -> null
            }
            // A holiday note uses the error container colour; Sunday and saved notes use the
            // tertiary container colour.
            if (note != null) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = if (isHoliday) MaterialTheme.colorScheme.errorContainer
                    else MaterialTheme.colorScheme.tertiaryContainer,
                ) {
                    Text(
                        note,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Markings saved on this phone but not yet uploaded, with a way to re-upload them.
            // Hidden while an upload is in progress.
            if (notUploadedCount > 0 && state.upload !is UploadState.Uploading) {
                // Hidden while an upload is running so the banner does not flash mid-upload.
                Spacer(Modifier.height(8.dp))
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "$notUploadedCount attendance marking(s) saved on this phone but not yet confirmed uploaded. Re-upload to be safe.",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Re-uploads through the view model without changing the date or the
                        // filters.
                        TextButton(onClick = { vm.retryAllUploads() }) { Text("Re-upload") }
                    }
                }
            }

            // One line for excluded students; tap to expand the names.
            if (excludedStudents.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // A tap anywhere on the line toggles the name list.
                Surface(
                    modifier = Modifier.fillMaxWidth().clickable { excludedExpanded = !excludedExpanded },
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                        Text(
                            "${excludedStudents.size} other active student(s) aren't shown here — your tap-filters don't match their Course/Address/Stream tags. Tap to see who.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        if (excludedExpanded) {
                            excludedStudents.forEach {
                                // The dash appears only with a roll number: "A12 — Name", or just
                                // "Name" when the roll is blank.
                                Text(
                                    "${it.rollNo}${if (it.rollNo.isBlank()) "" else " — "}${it.studentName}",
                                    modifier = Modifier.padding(start = 8.dp),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Goes to the student list so the tags can be checked there.
                            TextButton(
                                onClick = { navController.navigate(Routes.studentList("all")) },
                                modifier = Modifier.padding(start = 8.dp),
                            ) { Text("Open Students to check their tags") }
                        }
                    }
                }
            }

            // Bulk buttons, counts and search appear only when students are loaded.
            if (students.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Bulk mark: set every student's chip in one tap.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both bulk buttons pass the full student list, so rows hidden by the search
                    // are marked too.
                    OutlinedButton(onClick = { vm.markAllPresent(students) }, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text("All Present") }
                    OutlinedButton(onClick = { vm.markAllAbsent(students) }, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) { Text("All Absent") }
                    Spacer(Modifier.weight(1f))
                    // Counts from the full list, not the searched subset.
                    Text("P $present · A $absent", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search by name or roll no…") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (search.isNotEmpty()) {
                            // The clear icon appears only with text in the field; tapping it
                            // empties the search and shows every row again.
                            IconButton(onClick = { search = "" }) {
                                Icon(Icons.Default.Close, contentDescription = "Clear")
                            }
                        }
                    },
                    singleLine = true,
                )
            }

            Spacer(Modifier.height(10.dp))

            // The hint depends on classId: with no class it asks for one, and with a class set it
            // means the stream is missing or nothing matched.
            if (students.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        if (state.classId == null) "Choose the class (and stream) to load the students"
                        else "Choose the stream to load the students — or no active student matches",
                    )
                }
            } else {
                // Scrollable list takes the available space — Save stays fixed below, always in reach.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keying by student id keeps each row's identity across search and filter
                    // changes. The single contentType lets all rows share compositions.
                    itemsIndexed(
                        items = visible,
                        key = { _, s -> s.id },
                        contentType = { _, _ -> "attendance_row" },
                    ) { _, s ->
                        AttendanceRow(
                            student = s,
                            status = state.markedStatus[s.id],
                            onMark = { st -> vm.setStatus(s.id, st) },
                        )
                    }
                }
                // Disabled until the current date's existing marks have loaded.
                val saveEnabled = !state.isSaving && loadedForDate && students.isNotEmpty()
                // Save needs the existing marks for the current date loaded and no save in
                // progress.
                Button(
                    onClick = vm::save, modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp), enabled = saveEnabled,
                ) {
                    // Stable text label, no spinner.
                    Text(
                        when {
                            // The order matters: Saving wins over Loading, so the label matches
                            // the first reason the button is disabled.
                            state.isSaving -> "Saving…"
                            !loadedForDate -> "Loading…"
                            students.isEmpty() -> "Select class to save"
                            else -> "Save Attendance"
                        },
                    )
                }

                // Save-to-cloud progress. The save itself already succeeded locally; this
                // shows whether it has reached Supabase yet, so a failed push is never silent.
                when (val u = state.upload) {
                    // Only shown while state.upload is Uploading; the local save is already done
                    // at this point.
                    UploadState.Uploading -> Text(
                        "Saved. Uploading to the cloud… (you can leave this screen)",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Shown once the upload has finished successfully.
                    UploadState.Done -> Text(
                        "✓ Saved and uploaded — it now shows on the website and the other phones.",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.Bold,
                    )
                    is UploadState.Failed -> Row(
                        modifier = Modifier.padding(top = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The failure reason from the view model is shown verbatim next to Retry.
                        Text(
                            "Saved on this phone, but NOT uploaded: ${u.reason}",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Retry runs the full save again rather than retryAllUploads.
                        TextButton(onClick = { vm.save() }) { Text("Retry") }
                    }
                    // Idle and any other upload state show nothing.
                    UploadState.Idle -> {}
                    else -> {}
                }
            }
        }
        // The host must be in composition for the showSnackbar call in the saved effect to display
        // anything.
        SnackbarHost(hostState = snackbar)
    }
}

/** One student line with Present/Absent chips. */
@Composable
private fun AttendanceRow(
    student: StudentEntity,
    status: AttendanceStatus?,
    onMark: (AttendanceStatus) -> Unit,
) {
    // Stateless row: the status comes from the caller and every tap goes out through onMark.
    Card(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // A long name is cut to one line so each row keeps the same height.
                Text(student.studentName, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                // Roll line only when non-blank, matching the excluded list's handling.
                if (student.rollNo.isNotBlank()) {
                    Text(
                        "Roll ${student.rollNo}",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // With a null status neither chip is selected, even though the counts above treat that
            // student as present.
            FilterChip(
                selected = status == AttendanceStatus.PRESENT,
                onClick = { onMark(AttendanceStatus.PRESENT) },
                label = { Text("Present") },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = SollelorGreen.copy(alpha = 0.25f)),
            )
            Spacer(Modifier.width(6.dp))
            // Tapping Absent passes ABSENT to onMark; the chip turns selected only when the
            // caller's new status comes back.
            FilterChip(
                selected = status == AttendanceStatus.ABSENT,
                onClick = { onMark(AttendanceStatus.ABSENT) },
                label = { Text("Absent") },
                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = MaterialTheme.colorScheme.errorContainer),
            )
        }
    }
}
