/*
 * Builds passport-size crops of the synced cloud photos for one class and stream, shows them as
 * tiles, and exports them as a ZIP. findFaces takes one snapshot of active students and fills
 * items through loadCloudPhotos on the IO dispatcher. processed and makeThumb render each tile by
 * cropping to its box and then applying the shared look. setLook redraws every tile after a pause,
 * and refreshThumb redraws a single tile. finish writes the ZIP, optionally records an audit
 * entry, and opens a share chooser. busy stops findFaces and finish from overlapping.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.util.PassportCrop
import com.sollelor.juniorcollege.util.byRollNo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class PassportPhotosViewModel(
    private val app: SollelorApp,
    private val userName: String
) : ViewModel() {

    val classes = app.masterRepository.classes()
    val streams = app.masterRepository.allStreams()

    val items = MutableStateFlow<List<PassportItem>>(emptyList())
    val status = MutableStateFlow("")
    /**
     * Set while findFaces or finish runs; both return at once when it is already true.
     */
    val busy = MutableStateFlow(false)

    /** The colour step all students share — one button recolours everyone. */
    val look = MutableStateFlow(PassportCrop.Look())
    /**
     * Holds the pending recolour so a newer setLook can cancel it.
     */
    private var redraw: Job? = null

    // ── Cloud photos → head & shoulder boxes ────────────────────────────────

    /** Crops [bmp] to the item's box and applies the shared look; the person mask
     *  is computed once, when the look needs it. */
    fun processed(item: PassportItem, bmp: Bitmap): Bitmap {
        val cropped = PassportCrop.crop(bmp, item.box)
        // The mask is built from the cropped bitmap and only when the look needs white, then
        // reused until refreshThumb clears it.
        if (item.mask == null && look.value.white) item.mask = PassportCrop.personMask(cropped)
        val out = PassportCrop.applyLook(cropped, item.mask, look.value)
        // applyLook may hand back the same bitmap, so recycling it unconditionally would free the
        // result.
        if (out !== cropped) cropped.recycle()
        return out
    }

    fun makeThumb(item: PassportItem, bmp: Bitmap) {
        val full = processed(item, bmp)
        // Only the fixed 140×180 thumbnail is kept; the full-size render is freed straight away.
        item.thumb = Bitmap.createScaledBitmap(full, 140, 180, true)
        full.recycle()
    }

    /** The look changed (slider / toggle / filter) — redraw every tile once it settles. */
    fun setLook(l: PassportCrop.Look) {
        look.value = l
        // Each call cancels the previous redraw, so a burst of changes less than 300 ms apart
        // redraws only once, with the last look.
        redraw?.cancel()
        redraw = viewModelScope.launch(Dispatchers.Default) {
            delay(300)                       // let a slider finish moving
            for (it in items.value) {
                // Stops between tiles once a newer look has cancelled this job.
                ensureActive()
                // A source that fails to decode keeps its old thumbnail.
                val bmp = PassportCrop.decode(it.source) ?: continue
                makeThumb(it, bmp)
                bmp.recycle()
            }
        }
    }

    /** Pull out the storage path from a synced Supabase URL; null if it isn't one. */
    fun pathOf(url: String): String? =
        url.substringAfter("/student-photos/", "").substringBefore("?").ifBlank { null }

    /**
     * pathOf returns the text between the bucket marker and any query, so
     * "…/student-photos/a/b.jpg?t=1" gives "a/b.jpg", and a URL without the marker gives null.
     * This function builds a public URL by appending such a path.
     */
    fun publicUrl(path: String): String =
        "https://photos-project.example/storage/v1/object/public/student-photos/$path"

    /** Download every student's synced cloud photo and find a crop box for it.
     *  Students whose picture hasn't reached the cloud are counted and left out. */
    fun findFaces(classId: Long, streamId: Long) {
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            items.value = emptyList()
            // first() takes a single snapshot instead of following later changes.
            val all = app.studentRepository.observeAllActive().first()
            val students = all.filter { it.classId == classId && it.streamId == streamId }
                .sortedWith(byRollNo { it.rollNo })
            // Local URIs and http URLs outside the bucket fall into the not-synced count.
            val withCloudPhoto = students.filter { it.photoUri?.startsWith("http") == true && pathOf(it.photoUri!!) != null }
            val out = mutableListOf<PassportItem>()
            val skipped = mutableListOf<String>()
            withContext(Dispatchers.IO) { loadCloudPhotos(withCloudPhoto, this@PassportPhotosViewModel, skipped, out) }
            items.value = out
            // With 40 students, 35 of whom have a cloud photo, this gives 5.
            val notSynced = students.size - withCloudPhoto.size
            status.value = "${out.size} photo(s) ready" +
                (if (notSynced > 0) " · $notSynced student(s) have no photo in the cloud yet (sync first)" else "") +
                (if (skipped.isNotEmpty()) "\n" + skipped.joinToString("\n") else "")
            busy.value = false
        }
    }

    /** The class and stream last loaded, for [refreshAll]. */
    private var shown: Pair<Long, Long>? = null

    /** Loads the photos of [classId] and [streamId] once both are picked. */
    fun loadClass(classId: Long?, streamId: Long?) {
        if (classId != null && streamId != null) pick(classId, streamId)
    }

    /** Loads the photos of class [cid] and stream [sid] (see [findFaces]). */
    fun pick(cid: Long, sid: Long) { shown = cid to sid; findFaces(cid, sid) }

    /** Loads the shown photos again, each with its automatic box. */
    fun refreshAll() { shown?.let { findFaces(it.first, it.second) } }

    /** Back to the look that changes nothing. */
    fun resetLook() = setLook(PassportCrop.Look())

    /** Saves the crops as the students' photos and shares them as [zipName].zip (see [finish]). */
    fun exportAll(context: Context, zipName: String) = finish(context, true, zipName)

    /** The same as [exportAll]. */
    fun saveAll(context: Context, zipName: String) = finish(context, true, zipName)

    /** Rebuild one photo's thumbnail; its person mask is cleared so it is computed again. */
    fun refreshThumb(item: PassportItem) {
        // Cleared first because the box may have moved, which makes the old mask stale.
        item.mask = null
        viewModelScope.launch(Dispatchers.Default) {
            // A decode failure ends the job after reporting it and leaves the thumbnail unchanged.
            val bmp = PassportCrop.decode(item.source) ?: run {
                status.value = "Couldn't open that photo."; return@launch
            }
            makeThumb(item, bmp)
            bmp.recycle()
            status.value = "Box updated."
        }
    }

    /** Write the ZIP and, when [save] is set, save the crops to the ERP;
     *  then offer the ZIP for sharing. */
    fun finish(context: Context, save: Boolean, zipName: String) {
        if (busy.value) return
        // applicationScope keeps the export running if the admin leaves the screen.
        app.applicationScope.launch(Dispatchers.Main) {
            busy.value = true
            // The IntRef lets writeZip count saves on IO, and the catch block can still read that
            // count after a failure partway through.
            val saved = Ref.IntRef()
            try {
                val list = items.value
                val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                val zip = File(dir, "$zipName.zip")
                withContext(Dispatchers.IO) { writeZip(zip, list, this@PassportPhotosViewModel, save, saved) }
                if (save) {
                    app.auditRepository.record(
                        null, userName, "PHOTOS_CROPPED",
                        "${saved.element} passport photos — $zipName")
                    // Launched on its own so it does not hold up the share sheet.
                    app.applicationScope.launch { notifyFinished(this@PassportPhotosViewModel) }
                }
                status.value = (if (save) "${saved.element} photo(s) saved to the ERP. " else "") +
                    "${list.size} photo(s) in the ZIP — choose where to send it."
                // The authority is the package name plus ".fileprovider".
                val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", zip)
                context.startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "application/zip"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Lets the receiving app read a file inside this app's cache.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }, zipName))
            } catch (e: Exception) {
                // This covers failures in the ZIP, the audit record or the chooser, and reports
                // how many photos were already saved.
                status.value = "Stopped: ${e.message}" +
                    if (saved.element > 0) " — ${saved.element} photo(s) were saved before that." else ""
            }
            // Reached on both the success and the caught-failure paths.
            busy.value = false
        }
    }
}
