/*
 * Builds a PDF of student ID cards for a chosen class and optional stream, then opens a share for
 * it. The screen sets classId and streamId directly, and reads busy and message for progress and
 * result. generate must be called after a class is picked. It then takes a one-time snapshot of
 * active students and the master lists, maps each student to IdCardData, and writes the PDF on the
 * IO dispatcher.
 */
package com.sollelor.juniorcollege.ui.screens.docs

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.util.AcademicSession
import com.sollelor.juniorcollege.util.DocPdf
import com.sollelor.juniorcollege.util.IdCardData
import com.sollelor.juniorcollege.util.PdfExporter
import com.sollelor.juniorcollege.util.Phone
import com.sollelor.juniorcollege.util.byRollNo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Pick a class (optionally one stream) and generate one ID card per active student in it
 * as a shared PDF.
 */
class IdCardViewModel(
    private val studentRepository: StudentRepository,
    private val masterRepository: MasterRepository
) : ViewModel() {

    /**
     * Master lists stay collected for five seconds after the last subscriber leaves and start as
     * empty lists.
     */
    val classes = masterRepository.classes()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Streams chip-row options. */
    val streams = masterRepository.allStreams()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * A null classId makes generate stop with a prompt. streamId is passed to the filter
     * unchanged, including null.
     */
    val classId = MutableStateFlow<Long?>(null)
    val streamId = MutableStateFlow<Long?>(null)

    /**
     * Set to true for the whole coroutine and reset on every exit path it handles.
     */
    val busy = MutableStateFlow(false)

    /** Status line for the user, e.g. "12 card(s) generated". */
    val message = MutableStateFlow<String?>(null)

    fun clearMessage() { message.value = null }

    fun generate(context: Context) {
        val cls = classId.value
        val strm = streamId.value
        // This check runs before any coroutine starts, so no work begins without a class.
        if (cls == null) { message.value = "Pick a class"; return }

        viewModelScope.launch {
            busy.value = true

            // first() reads one snapshot, so later database changes do not regenerate cards;
            // byRollNo orders the cards by roll number.
            val students = studentRepository
                .filter(cls, null, null, strm, "ACTIVE")
                .first()
                .sortedWith(byRollNo { it.rollNo })

            if (students.isEmpty()) {
                busy.value = false
                message.value = "No active students in that class/stream"
                return@launch
            }

            // Lookup maps are built once, so each student costs a map lookup rather than a query.
            val streamNames = masterRepository.allStreams().first().associate { it.id to it.name }
            val yearNames = masterRepository.academicYears().first().associate { it.id to it.label }
            val college = masterRepository.collegeDetails().first()
            // Only a null college uses the default name, while an address falls back when null or
            // blank.
            val collegeName = college?.name ?: "MAPLEWOOD ACADEMY"
            val collegeAddress = college?.address?.takeIf { it.isNotBlank() } ?: "Riverside, Northland"

            val cards = students.map { st ->
                val (startYear, endYear) = yearNames[st.academicYearId]
                    ?.let { AcademicSession.courseSpan(it) }
                    ?: Pair("", "")
                // A student whose year id is missing from the map gets empty start and end years.
                // For mobile, numbers "98", "98", "" become "98": blanks and duplicates are
                // dropped, and at most two are kept.
                IdCardData(
                    studentName = st.studentName,
                    fatherName = st.fatherName,
                    rollNo = st.rollNo.ifBlank { "-" },
                    dob = st.dob,
                    streamName = st.streamId?.let { streamNames[it] }.orEmpty(),
                    address = st.address,
                    mobile = listOf(st.mobileNo1, st.mobileNo2, st.whatsappNo)
                        .map { Phone.tidy(it) }
                        .filter { it.isNotBlank() }
                        .distinct()
                        .take(2)
                        .joinToString(", "),
                    startYear = startYear,
                    endYear = endYear,
                    photoUri = st.photoUri
                )
            }

            // A null uri means the PDF was not produced.
            val uri = withContext(Dispatchers.IO) { DocPdf.idCards(context, collegeName, collegeAddress, cards) }
            busy.value = false
            if (uri != null) {
                PdfExporter.sharePdf(context, uri)
                message.value = "${cards.size} card(s) generated"
            } else {
                message.value = "Could not generate the PDF"
            }
        }
    }
}
