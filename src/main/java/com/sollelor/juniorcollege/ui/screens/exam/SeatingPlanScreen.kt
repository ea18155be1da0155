/*
 * Builds an exam seating plan from rooms and classes the user picks, then exports it as a PDF.
 * Rooms come from the view model. The user adds or edits them through RoomDialog and ticks the
 * ones in use. The user also builds a list of class/stream picks. Generate fetches each pick's
 * active students, checks the total against the seats in the ticked rooms, and hands the labelled
 * groups to SeatingPlan.distribute. The resulting plan is summarised per room and can be turned
 * into a PDF by seatingPlanService and shared through a chooser, so Export is only reachable after
 * a successful Generate.
 */
package com.sollelor.juniorcollege.ui.screens.exam

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.util.SeatingPlan
import com.sollelor.juniorcollege.util.ShareUtils
import kotlinx.coroutines.launch

/**
 * All form state lives in this composable, while rooms, classes and streams are read from view
 * model flows and recompose the screen when they change.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeatingPlanScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a SollelorApp; the
    // repositories and the PDF service are taken from it.
    val app = context.applicationContext as SollelorApp
    val scope = rememberCoroutineScope()
    // viewModel() keeps one instance per owner, so this factory runs only when the view model is
    // first created, not on every recomposition.
    val vm: SeatingPlanViewModel = viewModel(factory = viewModelFactory {
        initializer { SeatingPlanViewModel(app.studentRepository, app.examRoomRepository, app.masterRepository) }
    })
    val classes by vm.classes.collectAsState()
    val streams by vm.streams.collectAsState()
    val rooms by vm.rooms.collectAsState()

    // Class and stream names joined, or a catch-all label when neither is found.
    fun groupLabel(classId: Long?, streamId: Long?): String {
        // groupLabel joins whichever names are found, e.g. class "11th" with stream "Science"
        // gives "11th Science", a class alone gives just its name, and neither gives the
        // catch-all. The label is both the key passed to vm.countForGroup and the group name
        // handed to SeatingPlan.distribute, so changing its format affects both.
        val cn = classes.firstOrNull { it.id == classId }?.name
        val sn = streams.firstOrNull { it.id == streamId }?.name
        return listOfNotNull(cn, sn).joinToString(" ").ifBlank { "All active students" }
    }

    // ---- form state ----
    var examName by rememberSaveable { mutableStateOf("") }
    // classes/streams actually sitting this time, as <classId,streamId> picks.
    var picks by remember { mutableStateOf<List<Pair<Long?, Long?>>>(emptyList()) }
    // These hold the class and stream being chosen before "+ Add to exam" copies them into picks.
    var pickClassId by remember { mutableStateOf<Long?>(null) }
    var pickStreamId by remember { mutableStateOf<Long?>(null) }
    // rooms in use — all on by default.
    var selectedRoomIds by remember { mutableStateOf<Set<Long>>(emptySet()) }
    // Keyed on rooms, so it reruns whenever the room list changes, but it fills the selection only
    // while it is empty. A partial choice is kept, and rooms added later are not ticked
    // automatically. After "Clear selection", the next change to the room list ticks every room
    // again.
    LaunchedEffect(rooms) {
        if (selectedRoomIds.isEmpty() && rooms.isNotEmpty()) selectedRoomIds = rooms.map { it.id }.toSet()
    }
    var showAddRoom by remember { mutableStateOf(false) }
    var editRoom by remember { mutableStateOf<ExamRoomEntity?>(null) }

    // The last generated plan stays on screen until Generate succeeds again, even if rooms or
    // picks change in between.
    var result by remember { mutableStateOf<SeatingPlan.Result?>(null) }
    // While busy is true the Generate button is disabled and shows a spinner instead of its label.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    AppScaffold(navController, "Seating Plan", "seating_plan", userName, onLogout) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            Text(
                "Pick the classes / streams sitting for this exam and the rooms. Two students " +
                    "share a bench: if both years sit on the same day, each bench has one 1st-year " +
                    "and one 2nd-year student; if only one year sits, two students of that year. " +
                    "A room's capacity is its number of seats.",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(12.dp))

            // --- Rooms ---
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Exam rooms (${rooms.size})", fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = { showAddRoom = true }) { Text("+ Add room") }
                    }
                    if (rooms.isEmpty()) {
                        Text("No rooms yet — add the rooms to use for the exams.",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        val totalCap = rooms.sumOf { it.capacity }
                        // Only ticked rooms count, e.g. rooms of 40 and 30 seats with just the
                        // first ticked read "using 40 of 70 seats".
                        val usedCap = rooms.filter { it.id in selectedRoomIds }.sumOf { it.capacity }
                        Text("Select the rooms used this time · using $usedCap of $totalCap seats",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline)
                        rooms.forEach { r ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(
                                    checked = r.id in selectedRoomIds,
                                    onCheckedChange = { checked ->
                                        selectedRoomIds = if (checked) selectedRoomIds + r.id
                                            else selectedRoomIds - r.id
                                    })
                                Column(Modifier.weight(1f)) {
                                    Text("${r.name}  ·  ${r.capacity} seats", fontWeight = FontWeight.Medium)
                                    // Integer arithmetic rounds up for two seats per bench: 41
                                    // seats gives 21 benches, 40 gives 20.
                                    Text("${(r.capacity + 1) / 2} benches",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.outline)
                                }
                                IconButton(onClick = { editRoom = r }) {
                                    Icon(Icons.Filled.Edit, contentDescription = "Edit")
                                }
                                // Deletion goes straight to the view model with no confirmation. A
                                // deleted id left in selectedRoomIds has no effect, because every
                                // capacity sum filters the current rooms list.
                                IconButton(onClick = { vm.deleteRoom(r) }) {
                                    Icon(Icons.Filled.Delete, contentDescription = "Delete")
                                }
                            }
                        }
                        Row(Modifier.padding(top = 4.dp)) {
                            TextButton(onClick = { selectedRoomIds = rooms.map { it.id }.toSet() }) { Text("Select all") }
                            TextButton(onClick = { selectedRoomIds = emptySet() }) { Text("Clear selection") }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // --- Classes sitting this time ---
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Classes sitting (${picks.size})", fontWeight = FontWeight.Bold)
                    Text(
                        "Pick each class — and its stream for 11th/12th (e.g. 11th Science). " +
                            "Only their active students are seated; nothing sends, no attendance or PDF is touched.",
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall
                    )
                    LazyRow(Modifier.padding(vertical = 4.dp)) {
                        // Tapping a class clears the stream, so a stream chosen for another class
                        // never carries over.
                        items(classes, key = { it.id }) { c ->
                            FilterChip(
                                selected = pickClassId == c.id,
                                onClick = { pickClassId = c.id; pickStreamId = null },
                                label = { Text(c.name) },
                                modifier = Modifier.padding(end = 4.dp)
                            )
                        }
                    }
                    val pickedClassName = classes.firstOrNull { it.id == pickClassId }?.name
                    // hasStreams decides both whether the stream chips appear and whether the Add
                    // button insists on a stream. For a class without streams, pickStreamId stays
                    // null.
                    val pickedNeedsStream = classes.firstOrNull { it.id == pickClassId }?.hasStreams == true
                    if (pickedNeedsStream) {
                        LazyRow(Modifier.padding(vertical = 2.dp)) {
                            items(streams, key = { it.id }) { s ->
                                FilterChip(
                                    selected = pickStreamId == s.id,
                                    onClick = { pickStreamId = s.id },
                                    label = { Text(s.name) },
                                    modifier = Modifier.padding(end = 4.dp)
                                )
                            }
                        }
                    }
                    // The class is checked before the stream, and error is cleared only when the
                    // pick is accepted. The chosen class stays selected afterwards; pressing again
                    // leaves a pair already in the list as it is.
                    Button(
                        onClick = {
                            if (pickClassId == null) { error = "Pick a class first."; return@Button }
                            if (pickedNeedsStream && pickStreamId == null) { error = "Pick a stream for $pickedClassName."; return@Button }
                            error = null
                            picks = (picks + (pickClassId to pickStreamId)).distinct()
                        },
                        modifier = Modifier.padding(top = 4.dp)
                    ) { Text("+ Add to exam") }
                    picks.forEach { (cid, sid) ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            val label = groupLabel(cid, sid)
                            // The count is looked up by label on every recomposition of this row.
                            val count = vm.countForGroup(label)
                            Text("• $label  ($count students)", Modifier.weight(1f))
                            // Each pair is in the list once, so one Remove drops it.
                            TextButton(onClick = { picks = picks - (cid to sid) }) { Text("Remove") }
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // --- Exam name ---
            OutlinedTextField(
                value = examName, onValueChange = { examName = it },
                label = { Text("Exam name (used in the PDF filename)") },
                singleLine = true, modifier = Modifier.fillMaxWidth()
            )
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            Spacer(Modifier.height(12.dp))

            Button(
                onClick = {
                    scope.launch {
                        error = null
                        // Capacity is recomputed from the current selection and checked before
                        // busy is set or any students are fetched. That early return therefore
                        // leaves busy untouched.
                        val totalCapacity = rooms.filter { it.id in selectedRoomIds }.sumOf { it.capacity }
                        if (totalCapacity <= 0) { error = "Selected rooms have no capacity."; return@launch }
                        busy = true
                        // Students are fetched pick by pick in list order, and the groups reach
                        // distribute in that same order.
                        val groups = picks.map { (cid, sid) ->
                            val label = groupLabel(cid, sid)
                            label to vm.studentsForGroup(cid, sid)
                        }
                        val total = groups.sumOf { it.second.size }
                        // Each failing check resets busy before returning, otherwise the button
                        // would stay disabled. The earlier result is left on screen.
                        if (total == 0) {
                            busy = false
                            error = "The selected classes have no active students to seat."
                            return@launch
                        }
                        // For example, 85 students against ticked rooms of 40 and 40 seats fails
                        // with "85 students but only 80 seats". Exactly 80 students would pass.
                        if (total > totalCapacity) {
                            busy = false
                            error = "$total students but only $totalCapacity seats in the selected rooms — add rooms or seats."
                            return@launch
                        }
                        // result is replaced only when every check has passed.
                        result = SeatingPlan.distribute(groups, rooms.filter { it.id in selectedRoomIds })
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth()
            ) {
                if (busy) CircularProgressIndicator() else Text("Generate seating plan")
            }

            result?.let { r ->
                Spacer(Modifier.height(12.dp))
                Card(modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)) {
                    Column(Modifier.padding(12.dp)) {
                        Text("Plan ready", fontWeight = FontWeight.Bold)
                        // The plural "s" is added only for more than one room.
                        Text("${r.total} students placed in ${r.rooms.size} room${if (r.rooms.size > 1) "s" else ""}.")
                        // Distinct year classes among the seated students (a year split by stream counts once).
                        val years = r.seats.map { it.year.substringBefore(" (") }.distinct()
                            .filter { it.isNotBlank() }
                        val yearWord = if (years.size <= 1) "year class" else "year classes"
                        // The caveat appears only when distribute reports unevenYears above zero.
                        // The wording follows whether one or several year classes are seated.
                        val caveat = if (r.unevenYears > 0)
                            " A few seats mix $yearWord within a room because perfect balance wasn't possible."
                        else ""
                        Text("Students from the selected ${years.joinToString(" & ").ifBlank { "year" }} $yearWord are separated across rooms.$caveat",
                            style = MaterialTheme.typography.bodySmall)
                        r.rooms.forEach { room ->
                            val f = room.firstCount
                            val s = room.total - f
                            // With two or more years, firstCount is labelled with the first year
                            // listed and the rest of the room with the second. For example, a room
                            // of 40 with firstCount 22 shows 22 and 18. With one year only the
                            // room total is shown.
                            val split = if (years.size > 1) ": $f ${years[0]} + $s ${years[1]}" else ": $f students"
                            Text("• ${room.roomName}: ${room.benches} benches, ${room.total} seats ($split)",
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        error = null
                        scope.launch {
                            // build gets the plan and the exam name as typed, which may be empty.
                            // A null file shows an error. Otherwise the PDF intent from ShareUtils
                            // is wrapped in a chooser so the user can share or open it.
                            val file = app.seatingPlanService.build(r, examName)
                            if (file == null) error = "Exporting the seating plan failed."
                            else context.startActivity(Intent.createChooser(
                                ShareUtils.pdfIntent(context, file, "Share Class/Student Seating Plan PDF"),
                                "Share / open seating plan PDF"))
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Export PDF & Share") }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialogs are composed outside the scaffold and driven by state flags. Saving calls the
    // view model and then closes the dialog by resetting its flag.
    if (showAddRoom) {
        RoomDialog(
            existing = null,
            onDismiss = { showAddRoom = false },
            onSave = { n, c -> vm.saveRoom(n, c); showAddRoom = false }
        )
    }
    editRoom?.let { r ->
        RoomDialog(
            existing = r,
            onDismiss = { editRoom = null },
            onSave = { n, c -> vm.saveRoom(n, c, r); editRoom = null }
        )
    }
}

/**
 * The dialog keeps its own text state for the name and capacity and reports them only when Save is
 * pressed.
 */
@Composable
fun RoomDialog(existing: ExamRoomEntity?, onDismiss: () -> Unit, onSave: (String, Int) -> Unit) {
    // remember has no key, so the fields read the existing room once when the dialog enters
    // composition. Because the dialog leaves composition on close, reopening it reads the room
    // afresh.
    var name by remember { mutableStateOf(existing?.name ?: "") }
    // A new room starts at 40 seats. Capacity is held as text so the field can be edited freely.
    var capacity by remember { mutableStateOf(existing?.capacity?.toString() ?: "40") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (existing == null) "Add room" else "Edit room") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("Room name") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(capacity, { capacity = it }, label = { Text("Capacity (seats)") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), singleLine = true,
                    modifier = Modifier.fillMaxWidth())
            }
        },
        confirmButton = {
            TextButton(onClick = { onSave(name.trim(), capacity.toIntOrNull() ?: 0) },
                enabled = name.isNotBlank()) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } }
    )
}
