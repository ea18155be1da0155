/*
 * Backs photo mode: the active students who have no photo yet (by class and roll number), and
 * saving a photo taken with the camera or picked from the phone for one of them. A photo is
 * stored as a JPEG file in the app's files folder (photos/student_<id>.jpg) and the student's
 * photoUri points at it, so the student drops out of the list.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.StudentRepository
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Photo mode over the students of [studentRepository]; photos go under [filesDir]. */
class PhotoModeViewModel(
    private val studentRepository: StudentRepository,
    private val filesDir: File,
) : ViewModel() {
    /** Active students without a photo, by class name then roll number. */
    val pending: StateFlow<List<StudentEntity>> = studentRepository.observeAllActive()
        .map { list -> list.filter { it.photoUri.isNullOrBlank() }.sortedWith(compareBy({ it.className }, { it.rollNo.toIntOrNull() ?: Int.MAX_VALUE }, { it.studentName })) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Stores [jpeg] as the photo of [student]. */
    fun savePhoto(student: StudentEntity, jpeg: ByteArray) {
        viewModelScope.launch {
            val file = withContext(Dispatchers.IO) {
                File(filesDir, "photos").apply { mkdirs() }.resolve("student_${student.id}.jpg").also { it.writeBytes(jpeg) }
            }
            val current = studentRepository.getById(student.id) ?: return@launch
            studentRepository.updateStudent(current.copy(photoUri = file.toURI().toString()))
        }
    }

    /** Stores the camera's [bitmap] as the photo of [student]. */
    fun savePhoto(student: StudentEntity, bitmap: Bitmap) {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
        savePhoto(student, out.toByteArray())
    }
}
