/*
 * The pieces of the passport photos screen: one student's photo (PassportItem), downloading a
 * class's cloud photos with their starting boxes, writing the crops into a ZIP (and, on save, as
 * the students' photos), and the screen's class/stream pickers, look sliders, tiles and hints.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.ui.components.LabeledDropdown
import com.sollelor.juniorcollege.util.PassportCrop
import com.sollelor.juniorcollege.util.SyncSoon
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

/** The look all passport photos share. */
typealias PassportLook = PassportCrop.Look

/**
 * One [student]'s downloaded photo [source] ([width] pixels wide) with its crop [box] in those
 * pixels, the person [mask] of the crop (made when a white background needs it), the tile [thumb],
 * and whether the user has [checked] (accepted) the crop.
 */
class PassportItem(val student: StudentEntity, val source: File, val width: Int, var box: PassportCrop.Box) {
    var mask: BooleanArray? = null
    var thumb by mutableStateOf<Bitmap?>(null)
    var checked by mutableStateOf(false)
    /** The rendered tile; null until it is made. */
    val result: Bitmap? get() = thumb
    /** The photo's name in the ZIP, "ROLLNO-NAME.jpg". */
    val fileName: String get() = "${student.rollNo}-${student.studentName.uppercase()}.jpg"
}

/** Downloads each student's cloud photo into the cache and gives it a starting box and a tile; failures are listed in [skipped]. */
fun loadCloudPhotos(students: List<StudentEntity>, vm: PassportPhotosViewModel, skipped: MutableList<String>, out: MutableList<PassportItem>) {
    val dir = File(SollelorApp.getInstance()!!.cacheDir, "passport").apply { mkdirs() }
    for (s in students) try {
        val file = File(dir, "student_${s.id}.jpg")
        URL(s.photoUri).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        val bmp = PassportCrop.decode(file) ?: error("not a picture")
        val item = PassportItem(s, file, bmp.width, PassportCrop.autoBox(bmp.width, bmp.height))
        vm.makeThumb(item, bmp)
        bmp.recycle()
        out += item
    } catch (e: Exception) {
        skipped += "Roll ${s.rollNo} ${s.studentName}: photo not loaded"
    }
}

/**
 * Writes every item, cropped and with the shared look, into [zip] as JPEGs. With [save] each crop
 * also becomes the student's photo (files/photos/passport_<id>.jpg), counted in [saved].
 */
suspend fun writeZip(zip: File, items: List<PassportItem>, vm: PassportPhotosViewModel, save: Boolean, saved: Ref.IntRef) {
    val app = SollelorApp.getInstance()!!
    ZipOutputStream(zip.outputStream()).use { z ->
        for (item in items) {
            val bmp = PassportCrop.decode(item.source) ?: continue
            val crop = vm.processed(item, bmp)
            bmp.recycle()
            val jpeg = ByteArrayOutputStream().also { crop.compress(Bitmap.CompressFormat.JPEG, 92, it) }.toByteArray()
            crop.recycle()
            z.putNextEntry(ZipEntry(item.fileName)); z.write(jpeg); z.closeEntry()
            if (!save) continue
            val file = File(app.filesDir, "photos").apply { mkdirs() }.resolve("passport_${item.student.id}.jpg")
            file.writeBytes(jpeg)
            val s = app.studentRepository.getById(item.student.id) ?: continue
            app.studentRepository.updateStudent(s.copy(photoUri = file.toURI().toString()))
            saved.element++
        }
    }
}

/** Asks for a sync soon, so the students' new photos reach the cloud. */
@Suppress("UNUSED_PARAMETER")
suspend fun notifyFinished(vm: PassportPhotosViewModel) = SyncSoon.request()

/** Frees [b], if any. */
fun releaseBitmap(b: Bitmap?) { b?.recycle() }

/** Class and stream pickers side by side; a pick is ignored while [busy]. */
@Composable
fun ClassStreamPicker(
    classes: List<ClassEntity>, classId: Long?, streams: List<StreamEntity>, streamId: Long?, busy: Boolean,
    onClass: (Long) -> Unit, onStream: (Long) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LabeledDropdown("Class", classes, classId, { it.name }, { it.id }, { if (!busy) onClass(it) }, Modifier.weight(1f))
        LabeledDropdown("Stream", streams, streamId, { it.name }, { it.id }, { if (!busy) onStream(it) }, Modifier.weight(1f))
    }
}

/** A grey line of guidance. */
@Composable
fun Hint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.outline, modifier = Modifier.padding(vertical = 16.dp))
}

/** Brightness and contrast sliders for every photo, and a reset. */
@Composable
fun LookPanel(look: PassportLook, onChange: (PassportLook) -> Unit, onReset: () -> Unit) {
    Column {
        Text("Brightness ${pct(look.bright)}", style = MaterialTheme.typography.labelMedium)
        Slider(look.bright, { onChange(look.copy(bright = it)) }, valueRange = -0.2f..0.4f, steps = 11)
        Text("Contrast ${pct(look.contrast)}", style = MaterialTheme.typography.labelMedium)
        Slider(look.contrast, { onChange(look.copy(contrast = it)) }, valueRange = -0.2f..0.4f, steps = 11)
        TextButton(onClick = onReset) { Text("Reset look") }
    }
}

/** One photo's tile: tapping the picture fixes the box; the box ticks it accepted; the icon redraws it. */
@Composable
fun PassportTile(item: PassportItem, onToggle: (Boolean) -> Unit, onFix: () -> Unit, onRedo: () -> Unit) {
    Card {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            val thumb = item.thumb
            val pic = Modifier.fillMaxWidth().aspectRatio(7f / 9f).clickable(onClick = onFix)
            if (thumb != null) Image(thumb.asImageBitmap(), "Photo of ${item.student.studentName}", pic)
            else Text("…", pic)
            Text("${item.student.rollNo} ${item.student.studentName}", style = MaterialTheme.typography.labelSmall, maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(item.checked, onToggle)
                IconButton(onRedo) { Icon(Icons.Default.Refresh, "Redraw ${item.student.studentName}") }
            }
        }
    }
}

/** The label of a Cancel button. */
@Composable
fun CancelButtonLabel() = Text("Cancel")
