/*
 * Wraps the exam DAO to manage subjects, student-subject links, exams, paper schedules and marks.
 * Most methods pass straight through, and writes add trimming, default numbers and timestamps.
 * Deletes are soft: rows get a deleted flag or timestamp, and upserts reuse an existing row's id
 * and remoteId so they update in place. Biology marks are built from Botany and Zoology parts kept
 * through BioParts with the Context, and recomputeBiology must run after a part changes to refresh
 * the stored Biology mark. Some writes also record ActivityLog entries or flag subject edits
 * through SubjectEdits.
 */
package com.sollelor.juniorcollege.data.repository

import android.content.Context
import com.sollelor.juniorcollege.data.local.dao.ExamModuleDao
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.ExamMarkEntity
import com.sollelor.juniorcollege.data.local.entity.ExamScheduleEntity
import com.sollelor.juniorcollege.data.local.entity.StudentSubjectEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.util.ActivityLog
import com.sollelor.juniorcollege.util.BioParts
import com.sollelor.juniorcollege.util.SubjectEdits

/**
 * The Context is used only to hand to BioParts and SubjectEdits, which keep their data outside the
 * DAO.
 */
class ExamModuleRepository(private val dao: ExamModuleDao, private val context: Context) {
    fun observeSubjects() = dao.observeSubjects()
    fun observeSubjectsForStudent(studentId: Long) = dao.observeSubjectsForStudent(studentId)
    fun observeExams() = dao.observeExams()

    fun observeMarks(studentId: Long, examId: Long) =
        dao.observeMarks(studentId, examId)

    suspend fun getExam(id: Long) = dao.getExam(id)
    suspend fun getExamMarkLines(examId: Long) = dao.getExamMarkLines(examId)
    suspend fun getSubjects() = dao.getSubjects()
    suspend fun allStudentSubjects() = dao.getAllStudentSubjects()
    suspend fun studentIdsForSubject(subjectId: Long): List<Long> = dao.studentIdsForSubject(subjectId)
    suspend fun marksForExamSubject(examId: Long, subjectId: Long) = dao.marksForExamSubject(examId, subjectId)
    suspend fun progressLines(studentId: Long) = dao.progressLines(studentId)
    fun observeLatestExamTotals() = dao.observeLatestExamTotals()
    /**
     * Collapses the student's link rows into a set, so duplicate links yield one id.
     */
    suspend fun getStudentSubjectIds(studentId: Long): Set<Long> = dao.getStudentSubjects(studentId).map { it.subjectId }.toSet()

    /** Which subject names (trimmed, lower-cased) each student takes, keyed by student id. */
    suspend fun ownSubjectNamesByStudent(): Map<Long, Set<String>> {
        // Maps subject id to its trimmed, lower-cased name, and mapNotNull below drops links whose
        // subject id is not in this map. Example: subjects {1: " Physics "} with links (7,1) and
        // (7,9) give {7: {"physics"}}. Students with no resolvable link get no key at all.
        val names = dao.getSubjects().associate { it.id to it.name.trim().lowercase() }
        return dao.getAllStudentSubjects()
            .mapNotNull { link -> names[link.subjectId]?.let { link.studentId to it } }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, list) -> list.toSet() }
    }

    /**
     * No id or updatedAt is passed, so both come from SubjectEntity defaults.
     */
    suspend fun addSubject(name: String, stream: String, category: String, sortOrder: Int) {
        dao.upsertSubject(
            SubjectEntity(
                name = name,
                stream = stream,
                category = category,
                sortOrder = sortOrder
            )
        )
    }

    suspend fun updateSubject(subject: SubjectEntity) {
        // Stamps the current time so the stored row carries the edit's time rather than the
        // caller's old value.
        dao.upsertSubject(subject.copy(updatedAt = System.currentTimeMillis()))
    }

    /**
     * The log call runs before the soft delete, so the entry is written even if the delete then
     * throws.
     */
    suspend fun deleteSubject(id: Long) { ActivityLog.log("exams", "Subject deleted", "subject #$id"); dao.softDeleteSubject(id, System.currentTimeMillis()) }

    suspend fun setStudentSubjects(studentId: Long, subjectIds: Collection<Long>) {
        // Replaces rather than merges: every old link is removed first, so an empty collection
        // leaves the student with no subjects. distinct() keeps a repeated id from being written
        // twice.
        dao.clearStudentSubjects(studentId)
        subjectIds.distinct().forEach { subjectId ->
            dao.upsertStudentSubject(
                StudentSubjectEntity(
                    studentId = studentId,
                    subjectId = subjectId
                )
            )
        }
        // Flag this student's subject list as edited.
        SubjectEdits.markChanged(context, studentId)
    }

    suspend fun addExam(name: String, examDate: String) {
        // academicYear is filled with the current epoch time in whole seconds, converted to Int,
        // and updatedAt with the same instant in milliseconds.
        val nowMillis = System.currentTimeMillis()
        dao.addExam(
            ExamEntity(
                name = name,
                examDate = examDate,
                academicYear = (nowMillis / 1000L).toInt(),
                updatedAt = nowMillis
            )
        )
    }

    /**
     * Creates an exam with its date, class/batch/stream targeting, max marks,
     * pass percentage and grace marks; out-of-range numbers fall back to
     * 100, 33 and 0. [addExam] above remains for callers that only have a
     * name and a date.
     */
    suspend fun createExam(
        name: String,
        examDate: String,
        maxMarks: Double,
        classId: Long?,
        batchId: Long?,
        streamId: Long?,
        passPercent: Double,
        graceMarks: Double,
    ): Long {
        // Returns the id the DAO gives the new row. A zero or negative max becomes 100, a zero or
        // negative pass percent becomes 33, and a negative grace becomes 0. For example, inputs
        // (0, -5, -1) store 100, 33, 0. Name and date are trimmed but not checked for blank.
        val nowMillis = System.currentTimeMillis()
        return dao.addExam(
            ExamEntity(
                name = name.trim(),
                examDate = examDate.trim(),
                maxMarks = if (maxMarks > 0) maxMarks else 100.0,
                passPercent = if (passPercent > 0) passPercent else 33.0,
                graceMarks = if (graceMarks >= 0) graceMarks else 0.0,
                targetClassId = classId,
                targetBatchId = batchId,
                targetStreamId = streamId,
                academicYear = (nowMillis / 1000L).toInt(),
                updatedAt = nowMillis,
            )
        )
    }

    /** Finds a non-deleted exam by name (ignoring case) or creates a minimal one. */
    suspend fun getOrCreateExam(name: String): Long {
        val clean = name.trim()
        // Scans every exam row from the sync query and skips soft-deleted ones, so a deleted exam
        // with the same name does not block a new one. The input is trimmed but stored names are
        // compared as stored; with several matches the first in DAO order wins.
        dao.getAllExamsForSync()
            .firstOrNull { it.deletedAt == null && it.name.equals(clean, ignoreCase = true) }
            ?.let { return it.id }
        // The created exam has an empty date and takes entity defaults for max marks, pass percent
        // and grace.
        val nowMillis = System.currentTimeMillis()
        return dao.addExam(
            ExamEntity(
                name = clean,
                examDate = "",
                academicYear = (nowMillis / 1000L).toInt(),
                updatedAt = nowMillis,
            )
        )
    }

    suspend fun updateExam(exam: ExamEntity) {
        // Applies the same trimming and fallbacks as createExam, so an edit cannot store a
        // non-positive max or pass percent.
        dao.updateExam(
            exam.copy(
                name = exam.name.trim(),
                examDate = exam.examDate.trim(),
                maxMarks = if (exam.maxMarks > 0) exam.maxMarks else 100.0,
                passPercent = if (exam.passPercent > 0) exam.passPercent else 33.0,
                graceMarks = if (exam.graceMarks >= 0) exam.graceMarks else 0.0,
                updatedAt = System.currentTimeMillis(),
            )
        )
    }

    /**
     * Soft delete runs before the log here, the reverse of deleteSubject.
     */
    suspend fun deleteExam(examId: Long) { dao.softDeleteExam(examId); ActivityLog.log("exams", "Exam deleted", "exam #$examId") }

    suspend fun setExamLocked(examId: Long, locked: Boolean) {
        dao.setExamLocked(examId, locked, System.currentTimeMillis())
    }

    fun observeSchedule(examId: Long) = dao.observeScheduleForExam(examId)

    /** Every exam's scheduled dates, in one stream. */
    fun observeAllSchedule() = dao.observeAllSchedule()

    /** Sets the paper date of one subject's paper. [classId] null means
     *  "for the whole exam"; a blank date removes the entry. */
    suspend fun saveScheduleEntry(examId: Long, classId: Long?, streamId: Long, subjectId: Long, date: String) {
        // Looks up by the exact exam, class, stream and subject; a null classId matches only the
        // whole-exam entry.
        val existing = dao.findSchedule(examId, classId, streamId, subjectId)
        val now = System.currentTimeMillis()
        // A blank date with no existing entry changes nothing.
        if (date.isBlank()) {
            existing?.let { dao.softDeleteSchedule(it.id, now) }
        } else {
            // Reusing the existing id and remoteId makes this an update of the same row, and
            // isDeleted false is written on every save.
            dao.upsertSchedule(
                ExamScheduleEntity(
                    id = existing?.id ?: 0,
                    examId = examId,
                    classId = classId,
                    streamId = streamId,
                    subjectId = subjectId,
                    examDate = date.trim(),
                    updatedAt = now,
                    deletedAt = null,
                    remoteId = existing?.remoteId,
                )
            )
        }
    }

    /** The effective dates for one class/stream. A class-specific entry always
     *  wins over a whole-exam entry for the same subject. */
    suspend fun scheduleDates(examId: Long, classId: Long?, streamId: Long): Map<Long, String> {
        // Fetches every row for this exam and stream, across all classes.
        val rows = dao.scheduleFor(examId, streamId)
        val result = HashMap<Long, String>()
        // Whole-exam rows are written first and class rows after, so a class row overwrites the
        // same subject's key. Example: subject 5 with whole-exam date A and class date B resolves
        // to B. When classId is null, the next line reapplies the same rows, leaving only
        // whole-exam dates.
        rows.filter { it.classId == null }.forEach { result[it.subjectId] = it.examDate }
        rows.filter { it.classId == classId }.forEach { result[it.subjectId] = it.examDate }
        return result
    }

    suspend fun saveMark(
        studentId: Long,
        examId: Long,
        subjectId: Long,
        marks: Double,
        maxMarks: Double,
        isAbsent: Boolean
    ) {
        // Runs on every save; the last argument is built only from exam and subject ids, so saves
        // for different students of one paper share it.
        ActivityLog.log(
            "exams",
            "Marks entered",
            "exam #$examId, subject #$subjectId",
            "marks-$examId-$subjectId",
        )
        // Reusing the found row's id keeps one row per student, exam and subject, and isDeleted
        // false brings back a cleared mark.
        val existing = dao.findMark(studentId, examId, subjectId)
        dao.upsertMark(
            ExamMarkEntity(
                id = existing?.id ?: 0,
                studentId = studentId,
                examId = examId,
                subjectId = subjectId,
                marks = marks,
                maxMarks = maxMarks,
                isAbsent = isAbsent,
                updatedAt = System.currentTimeMillis(),
                isDeleted = false,
                remoteId = existing?.remoteId,
            )
        )
    }

    /** Soft-deletes a student's score for one subject, if one exists. */
    suspend fun clearMark(studentId: Long, examId: Long, subjectId: Long) {
        // A missing or already deleted mark is left alone, so repeated clears do not bump
        // updatedAt.
        val existing = dao.findMark(studentId, examId, subjectId) ?: return
        if (existing.isDeleted) return
        dao.upsertMark(
            existing.copy(updatedAt = System.currentTimeMillis(), isDeleted = true)
        )
    }

    fun bioPartsForExam(examId: Long, subjectId: Long) =
        BioParts.forExam(context, examId, subjectId)

    /** One student's Botany/Zoology parts for this exam. */
    fun bioPartsFor(studentId: Long, examId: Long, subjectId: Long) =
        BioParts.forStudent(context, examId, studentId, subjectId)

    /** Every student's Biology part suffix for one exam -- keyed by student id,
     *  then lower-cased subject name. Empty suffixes are left out. */
    suspend fun bioSuffixes(examId: Long): HashMap<Long, HashMap<String, String>> {
        // Only subjects that BioParts.appliesTo accepts are scanned; inner keys use the same
        // trimmed, lower-cased names as ownSubjectNamesByStudent.
        val out = HashMap<Long, HashMap<String, String>>()
        for (subject in dao.getSubjects()) {
            if (!BioParts.appliesTo(subject.name)) continue
            BioParts.forExam(context, examId, subject.id).forEach { (studentId, parts) ->
                val suffix = BioParts.suffix(parts)
                if (suffix.isNotEmpty()) {
                    out.getOrPut(studentId) { HashMap() }[subject.name.trim().lowercase()] = suffix
                }
            }
        }
        return out
    }

    /** Stores one of Biology's two parts, or clears it when there are no
     *  marks and the student is not absent. */
    fun saveBioPart(
        studentId: Long,
        examId: Long,
        subjectId: Long,
        partSubjectName: String,
        marks: Double?,
        maxMarks: Double,
        isAbsent: Boolean,
    ) {
        // An absent part with null marks is stored with 0.0 marks. This only stores the part;
        // recomputeBiology must be called to update the Biology mark.
        if (isAbsent || marks != null) {
            BioParts.save(context, examId, studentId, subjectId, partSubjectName, marks ?: 0.0, maxMarks, isAbsent)
        } else {
            BioParts.clear(context, examId, studentId, subjectId, partSubjectName)
        }
    }

    /**
     * Folds Botany + Zoology into the Biology mark: the sum of the two marks
     * (an absent part counts as 0) and the sum of the two maxes. The student is
     * absent only if absent from both parts.
     *
     * Unless both parts are present, the Biology mark is cleared instead.
     */
    suspend fun recomputeBiology(studentId: Long, examId: Long, subjectId: Long) {
        // Parts are keyed by the exact strings "Botany" and "Zoology"; a part saved under any
        // other name is not counted here.
        val parts = BioParts.forStudent(context, examId, studentId, subjectId)
        val bot = parts["Botany"]
        val zoo = parts["Zoology"]
        if (bot == null || zoo == null) {
            clearMark(studentId, examId, subjectId)
            return
        }
        // Example: Botany 30 of 35 and Zoology absent with max 35 give 30 of 70, not absent. Both
        // absent give 0 of 70, marked absent. An absent part still adds its max.
        val totalMarks = (if (bot.isAbsent) 0.0 else bot.marks) +
            (if (zoo.isAbsent) 0.0 else zoo.marks)
        val totalMax = bot.maxMarks + zoo.maxMarks
        saveMark(studentId, examId, subjectId, totalMarks, totalMax, bot.isAbsent && zoo.isAbsent)
    }

    suspend fun seedSubjectsIfEmpty() {
        // Seeds only when the table is empty, so the lists below never duplicate existing
        // subjects.
        if (dao.subjectCount() > 0) return

        // Each triple is name, category and sort order.
        val science = listOf(
            Triple("MIL Odia", "MIL", 1),
            Triple("MIL Hindi", "MIL", 2),
            Triple("MIL Alternative English", "MIL", 3),
            Triple("English", "COMPULSORY", 4),
            Triple("Physics", "COMPULSORY", 5),
            Triple("Chemistry", "COMPULSORY", 6),
            Triple("Biology", "ELECTIVE", 7),
            Triple("Mathematics", "ELECTIVE", 8),
            Triple("Information Technology", "ELECTIVE", 9)
        )

        val commerce = listOf(
            Triple("MIL Odia", "MIL", 1),
            Triple("MIL Hindi", "MIL", 2),
            Triple("MIL Alternative English", "MIL", 3),
            Triple("English", "COMPULSORY", 4),
            Triple("FE/FMA", "COMPULSORY", 5),
            Triple("Accountancy", "COMPULSORY", 6),
            Triple("B.S.M", "COMPULSORY", 7),
            Triple("B.M.S", "COMPULSORY", 8)
        )

        // Seeded rows are given updatedAt 0 explicitly. Each stream gets its own MIL and English
        // rows, so those names are stored twice with different stream values.
        science.forEach { (name, category, order) ->
            dao.upsertSubject(SubjectEntity(name = name, stream = "SCIENCE", category = category, sortOrder = order, updatedAt = 0L))
        }
        commerce.forEach { (name, category, order) ->
            dao.upsertSubject(SubjectEntity(name = name, stream = "COMMERCE", category = category, sortOrder = order, updatedAt = 0L))
        }
    }
}
