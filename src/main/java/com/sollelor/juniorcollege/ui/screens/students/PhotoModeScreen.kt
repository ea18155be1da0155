/*
 * Photo mode, a drawer screen (route photo_mode): goes through the active students who have no
 * photo, one at a time. For the student shown, Take photo opens the camera and Pick from phone
 * opens the picker; the answer becomes the student's photo and the next student comes up. Skip
 * moves on without a photo.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.ui.components.SectionCard
import com.sollelor.juniorcollege.util.ImageShrink

/** Takes the missing student photos one after another. */
@Composable
fun PhotoModeScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The context serves both to reach the application object and to read picked images in the
    // picker callback below.
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The factory builds the view model from the app's student repository and files folder;
    // viewModel() keeps one instance per owner, so the factory runs only when none exists yet.
    val vm: PhotoModeViewModel = viewModel(factory = viewModelFactory {
        initializer { PhotoModeViewModel(app.studentRepository, app.filesDir) }
    })
    // The list shrinks by itself after a save: savePhoto points the student's photoUri at the new
    // file, and pending keeps only students whose photoUri is blank.
    val pending by vm.pending.collectAsState()
    // Students skipped in this visit, so the next one comes up.
    var skipped by rememberSaveable { mutableStateOf(listOf<Long>()) }
    // The student on screen is the first pending one not skipped. With pending [A, B, C] and
    // skipped [A], B is shown; once B's photo is saved pending becomes [A, C], so C comes up.
    val current = pending.firstOrNull { it.id !in skipped }
    // TakePicturePreview returns a small Bitmap, or null when the user backs out, in which case
    // nothing is saved.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bmp ->
        if (bmp != null && current != null) vm.savePhoto(current, bmp)
    }
    // The picked image goes through ImageShrink before saving. A null uri (nothing picked) or a
    // null result from ImageShrink saves nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && current != null) ImageShrink.toJpegBytes(context, uri, 800, 85)?.let { vm.savePhoto(current, it) }
    }

    AppScaffold(navController, "Photo mode", "photo_mode", userName, onLogout) { p ->
        Column(Modifier.padding(p).fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The count includes skipped students, since skipping leaves them in pending.
            Text("${pending.size} student(s) without a photo", style = MaterialTheme.typography.titleMedium)
            // current is null either when nothing is pending or when every pending student has
            // been skipped in this visit.
            if (current == null) {
                EmptyState(if (pending.isEmpty()) "Every active student has a photo" else "No more students in this round")
                // Clearing the skipped list brings the skipped students back in their pending
                // order.
                if (skipped.isNotEmpty()) TextButton(onClick = { skipped = emptyList() }) { Text("Start again") }
                // Returning from the Column lambda ends this pass early, so neither the student
                // card nor the buttons are drawn.
                return@Column
            }
            SectionCard {
                Text(current.studentName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // A blank roll number shows as "-".
                Text("Adm ${current.admissionNo}  •  Roll ${current.rollNo.ifBlank { "-" }}  •  ${current.className}")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // TakePicturePreview takes no input, hence null.
                Button(onClick = { camera.launch(null) }) { Text("Take photo") }
                // The MIME filter limits the picker to images.
                OutlinedButton(onClick = { picker.launch("image/*") }) { Text("Pick from phone") }
                // skipped is saved with rememberSaveable, so it outlives a rotation, but it is not
                // stored anywhere else.
                TextButton(onClick = { skipped = skipped + current.id }) { Text("Skip") }
            }
        }
    }
}
