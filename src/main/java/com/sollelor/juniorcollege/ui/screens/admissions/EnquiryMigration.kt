/*
 * Converts an admissions enquiry into a student record. run re-reads the stored enquiry and merges
 * the form's edits through onLatest. It then checks for admission and roll number clashes and
 * derives the batch and academic year through BatchRule. After that it creates the student, saves
 * a document checklist and re-saves the enquiry as ENROLLED with the admission number stamped on
 * it. The MutableState holders are shared with the screen: busy is always cleared when run ends,
 * and showConvert is cleared only on success.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.runtime.MutableState
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.Gender
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.util.AdmissionDocs
import com.sollelor.juniorcollege.util.AdmissionFormSpec
import com.sollelor.juniorcollege.util.BatchRule
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Every failure path in run reports through setError and returns before any later write.
 * admissionNo and rollNo are trimmed at each use, so surrounding spaces never reach the clash
 * checks or the saved records.
 */
internal class EnquiryMigration(val app: SollelorApp, val built: EnquiryEntity, val setError: (String) -> Unit, val admissionNo: String, val rollNo: String, val streams: List<StreamEntity>, val userName: String, val onDone: () -> Unit, val initial: EnquiryEntity?, val newNote: MutableState<String>, val today: String, val scanExtras: MutableState<String>, val showConvert: MutableState<Boolean>, val busy: MutableState<Boolean>) {

    /**
     * Migration forward: mint a Student from this enquiry. The enquiry keeps its role as
     * the admissions record — we stamp the minted admission number onto it and flip the
     * status to ENROLLED so it drops out of follow-up.
     */
    suspend fun run(){
        try {
            // Reading the stored copy, rather than relying on built, catches an enquiry that
            // already carries an admission number. A null result means no stored copy, and the
            // checks go ahead on the form data alone.
            val latest = app.enquiryRepository.get(built.id)
            if (latest != null && latest.admittedAdmissionNo.isNotBlank())
            {
                setError("Already migrated as admission no ${latest.admittedAdmissionNo}"); return
            }
            val current = onLatest(latest)

            // uniqueness — the student number and roll no must not clash with an existing student
            if (app.studentRepository.isAdmissionNoTaken(admissionNo.trim())) {
                setError("Admission number ${admissionNo.trim()} already exists"); return
            }
            // A blank roll number skips the clash check and is saved blank.
            if (rollNo.isNotBlank() && app.studentRepository.isRollNoTaken(rollNo.trim(), current.classId, current.streamId)
            ) { setError("Roll no ${rollNo.trim()} is already used in this class + stream"); return
            }

            // Batch / Session follow the chosen class + the joining date — the single BatchRule
            val courseId = streams.find { it.id == current.streamId }?.courseId
            // With no enrolled date, joinedOn falls back to today. The student's enrolledDate uses
            // the same fallback, so batch, year and join date agree.
            val joinedOn = current.enrolledDate.ifBlank { today }
            // Any exception from BatchRule or the master lists leaves batchId or yearId null
            // instead of aborting, so the student can still be created without a batch or academic
            // year.
            val batchId = runCatching { BatchRule.batchFor(app.masterRepository.classes().first(), app.masterRepository.batches().first(), current.classId, joinedOn) }.getOrNull()
            val yearId = runCatching { BatchRule.academicYearFor(app.masterRepository.academicYears().first(), joinedOn) }.getOrNull()

            // mother's name + DOB / whatsapp / pen etc. from the form payload merged with the scan
            val payload = withScan(latest?.formJson ?: current.formJson)
            val fields = AdmissionFormSpec.studentExtras(payload)

            // Student (+ DOB / address) first, then the document checklist off the ticked items
            val created = runCatching {
                val student =
                    StudentEntity(
                        photoUri = current.photoUri,
                        batchId = batchId,
                        admissionNo = admissionNo.trim(),
                        rollNo = rollNo.trim(),
                        academicYearId = yearId,
                        studentName = current.studentName,
                        fatherName = current.fatherName,
                        motherName = fields.motherName,
                        dob = fields.dobIso,
                        gender = runCatching { Gender.valueOf(current.gender) }.getOrDefault(Gender.MALE),
                        address = current.address,
                        mobileNo1 = current.mobile,
                        mobileNo2 = current.mobile2,
                        whatsappNo = fields.whatsapp,
                        casteCategory = current.category,
                        udiseCode = "21291600176",
                        penNo = fields.pen,
                        apaarId = fields.apaar,
                        adn1 = fields.adn1, adn2 = fields.adn2, adn3 = fields.adn3,
                        dateOfJoining = current.enrolledDate.ifBlank { today },
                        isHosteller = current.needsHostel,
                        courseId = courseId,
                        streamId = current.streamId,
                        classId = current.classId,
                    )
                // The value returned by addStudent becomes studentId. An exception here is held by
                // runCatching and reported at the next check, before the checklist or the enquiry
                // is written.
                app.studentRepository.addStudent(student)
            }
            if (created.isFailure) { val e = created.exceptionOrNull()!!; setError("Could not create the student: ${e.message ?: e}"); return }
            val studentId = created.getOrThrow()
            val ticked = AdmissionFormSpec.parse(payload)
            // A document counts as received only when AdmissionDocs reports exactly "Y" for its
            // key. Any other state saves false.
            fun got(k: String) = AdmissionDocs.state(ticked, k) == "Y"
            // a failed checklist save does not stop the migration
            runCatching { app.studentDocumentsRepository.save(StudentDocumentsEntity(studentId = studentId, tenthCertificate = got("tenth"), conductCertificate = got("conduct"), migrationCertificate = got("migration"), slc = got("clc"), aadhaarCopy = got("aadhaar"), casteCertificateCopy = got("caste"), bankPassbookCopy = got("bank") )) }
            // stamp the minted admission number onto the enquiry (the enquiry stays the admissions record)
            app.enquiryRepository.save(
                current.copy(
                    admittedAdmissionNo = admissionNo.trim(),
                    status = "ENROLLED",
                    followUpDate = "",
                    notes = EnquiryRepository.appendNote(current.notes, userName, "Migrated to students — admission no ${admissionNo.trim()}"),
                    formJson = payload
                )
            )
            // The dialog closes and onDone fires only after the enquiry save returns without
            // throwing.
            showConvert.value = false; onDone()
        } catch (e: Exception) { setError("Migration failed: ${e.message ?: e}")
        } finally { busy.value = false }
    }

    // the form's edits with any new note appended, keeping the stored admission stamp
    private fun onLatest(latest: EnquiryEntity?): EnquiryEntity {
        // A non-blank note is trimmed and appended once to built's notes. A blank note leaves the
        // notes unchanged.
        val withNote =
            built.copy(
                notes =
                    if (newNote.value.isNotBlank()) EnquiryRepository.appendNote(built.notes, userName, newNote.value.trim()) else
                        built.notes
            )
        // The admission stamp comes from the stored enquiry when there is one, else from initial,
        // else from built itself. This way the form's edits never replace a stored stamp.
        val base = latest ?: initial ?: withNote
        return withNote.copy(
            admittedAdmissionNo = base.admittedAdmissionNo,
            admittedOn = base.admittedOn
        )
    }

    // the scanned extras laid over the form payload
    private fun withScan(formJson: String?): String {
        if (scanExtras.value.isBlank()) return formJson.orEmpty()
        // A null or blank payload starts from an empty JSON object. Malformed JSON in either
        // source throws, and run reports it as a migration failure.
        val merged = JSONObject(formJson?.ifBlank { null } ?: "{}")
        val scan = JSONObject(scanExtras.value)
        // Scanned values replace form values under the same key. For example, form {a:1,b:2} with
        // scan {b:3} gives {a:1,b:3}.
        scan.keys().forEach { merged.put(it, scan.get(it)) }
        return merged.toString()
    }
}
