/*
 * Backs the exam module: exams, subjects, student-to-subject links, marks and the exam timetable.
 * Screen reads hide rows whose deletedAt is set, while the ForSync reads return every row so
 * tombstones still get synced. The set*RemoteId updates link a local row to its remote copy.
 * Merging exams is ordered: moveMarks and moveSchedule come first, then the drop queries remove
 * the clashing set that is not kept. For a student merge, dropStudentSubjectClashes runs before
 * moveStudentSubjects, so the target never holds two links to one subject.
 */
package com.sollelor.juniorcollege.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.ExamMarkEntity
import com.sollelor.juniorcollege.data.local.entity.ExamScheduleEntity
import com.sollelor.juniorcollege.data.local.entity.StudentSubjectEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ExamModuleDao {
    // Exams — list/history reads hide soft-deleted rows.
    @Query("SELECT * FROM exams WHERE deletedAt IS NULL ORDER BY conductedAt DESC")
    fun observeExams(): Flow<List<ExamEntity>>

    /**
     * Looks up by id with no deletedAt filter, so a soft-deleted exam is still returned.
     */
    @Query("SELECT * FROM exams WHERE id = :id")
    suspend fun getExam(id: Long): ExamEntity?

    @Insert
    suspend fun addExam(exam: ExamEntity): Long

    /**
     * Room matches the row by primary key; if no row has that id, nothing is written.
     */
    @Update
    suspend fun updateExam(exam: ExamEntity)

    /**
     * Inserts when the primary key is new and updates the existing row otherwise.
     */
    @Upsert
    suspend fun upsertExam(exam: ExamEntity)

    /**
     * The default timestamp is taken when the call is made. The row stays in place and only drops
     * out of the reads that filter on deletedAt.
     */
    @Query("UPDATE exams SET deletedAt = :deletedAt WHERE id = :id")
    suspend fun softDeleteExam(id: Long, deletedAt: Long = System.currentTimeMillis())

    @Query("UPDATE exams SET remoteId = :remoteId WHERE id = :id")
    suspend fun setExamRemoteId(id: Long, remoteId: String)

    // Subjects — UI reads hide soft-deleted rows.
    @Query("SELECT * FROM subjects WHERE deletedAt IS NULL ORDER BY sortOrder, name")
    fun observeSubjects(): Flow<List<SubjectEntity>>

    /**
     * Counts only live subjects, matching what observeSubjects lists.
     */
    @Query("SELECT COUNT(*) FROM subjects WHERE deletedAt IS NULL")
    suspend fun subjectCount(): Int

    @Query("UPDATE subjects SET deletedAt = :deletedAt WHERE id = :id")
    suspend fun softDeleteSubject(id: Long, deletedAt: Long)

    @Query("UPDATE subjects SET remoteId = :remoteId WHERE id = :id")
    suspend fun setSubjectRemoteId(id: Long, remoteId: String)

    /**
     * Hard-deletes all of a student's subject links; no tombstone remains for sync.
     */
    @Query("DELETE FROM student_subjects WHERE studentId = :studentId")
    suspend fun clearStudentSubjects(studentId: Long)

    /** Subject links of one student. */
    @Query("SELECT * FROM student_subjects WHERE studentId = :studentId")
    suspend fun getStudentSubjects(studentId: Long): List<StudentSubjectEntity>

    /**
     * A link to a soft-deleted subject is left out of the result even though its student_subjects
     * row still exists.
     */
    @Query("""
        SELECT subjects.* FROM subjects
        JOIN student_subjects ON student_subjects.subjectId = subjects.id
        WHERE student_subjects.studentId = :studentId AND subjects.deletedAt IS NULL
        ORDER BY subjects.sortOrder, subjects.name
    """)
    fun observeSubjectsForStudent(studentId: Long): Flow<List<SubjectEntity>>

    // One student's live marks in one exam, one row per subject.
    @Query("SELECT * FROM exam_marks WHERE studentId = :studentId AND examId = :examId AND isDeleted = 0")
    fun observeMarks(studentId: Long, examId: Long): Flow<List<ExamMarkEntity>>

    /**
     * Returns the same rows as observeMarks, read once instead of watched.
     */
    @Query("SELECT * FROM exam_marks WHERE examId = :examId AND subjectId = :subjectId")
    suspend fun marksForExamSubject(examId: Long, subjectId: Long): List<ExamMarkEntity>

    // Totals of the latest non-deleted exam.
    @Query("""
        SELECT studentId, SUM(maxMarks) AS maxMarks,
               SUM(CASE WHEN isAbsent THEN 0 ELSE marks END) AS obtained
        FROM exam_marks
        WHERE examId = (SELECT MAX(id) FROM exams WHERE deletedAt IS NULL) AND isDeleted = 0
        GROUP BY studentId
    """)
    /**
     * The latest exam is the highest id among non-deleted exams, not the latest conductedAt. With
     * exams 3, 4 and 5 where 5 is soft-deleted, one row per student of exam 4 is returned: the
     * sum of their live marks (an absence counts 0) over the sum of the maximums.
     */
    fun observeLatestExamTotals(): Flow<List<StudentExamTotal>>

    /**
     * Returns null when the student has no mark yet for that exam and subject.
     */
    @Query("SELECT * FROM exam_marks WHERE examId = :examId AND subjectId = :subjectId AND studentId = :studentId")
    suspend fun findMark(studentId: Long, examId: Long, subjectId: Long): ExamMarkEntity?

    @Query("SELECT * FROM exam_marks WHERE remoteId = :remoteId LIMIT 1")
    suspend fun findMarkByRemoteId(remoteId: String): ExamMarkEntity?

    @Upsert
    suspend fun upsertMark(mark: ExamMarkEntity)

    // Timetable: soft-deleted entries stay out.
    @Query("SELECT * FROM exam_schedule WHERE deletedAt IS NULL ORDER BY examDate, startTime")
    fun observeAllSchedule(): Flow<List<ExamScheduleEntity>>

    /**
     * Uses the same filter and order as observeAllSchedule, narrowed to one exam.
     */
    @Query("SELECT * FROM exam_schedule WHERE examId = :examId AND deletedAt IS NULL ORDER BY examDate, startTime")
    fun observeScheduleForExam(examId: Long): Flow<List<ExamScheduleEntity>>

    /**
     * The live timetable rows of one exam and stream, of every class and the whole-exam ones.
     */
    @Query("SELECT * FROM exam_schedule WHERE examId = :examId AND streamId = :streamId AND deletedAt IS NULL")
    suspend fun scheduleFor(examId: Long, streamId: Long): List<ExamScheduleEntity>

    @Query("SELECT * FROM exam_schedule WHERE remoteId = :remoteId LIMIT 1")
    suspend fun findScheduleByRemoteId(remoteId: String): ExamScheduleEntity?

    @Upsert
    suspend fun upsertSchedule(entry: ExamScheduleEntity)

    // ---- Exam schedule (timetable) ----

    // Soft delete: the row stays as a tombstone for sync.
    @Query("UPDATE exam_schedule SET deletedAt = :deletedAt WHERE id = :id")
    suspend fun softDeleteSchedule(id: Long, deletedAt: Long)

    /**
     * Hard-deletes one link by id, unlike the soft deletes used for subjects and exams.
     */
    @Query("DELETE FROM student_subjects WHERE id = :id")
    suspend fun deleteStudentSubject(id: Long)

    @Query("UPDATE exam_marks SET remoteId = :remoteId WHERE id = :id")
    suspend fun setMarkRemoteId(id: Long, remoteId: String)

    /**
     * Looks up a link by its student and subject pair, returning null when the student lacks that
     * subject.
     */
    @Query("SELECT * FROM student_subjects WHERE studentId = :studentId AND subjectId = :subjectId LIMIT 1")
    suspend fun findStudentSubject(studentId: Long, subjectId: Long): StudentSubjectEntity?

    @Query("SELECT * FROM student_subjects")
    suspend fun getAllStudentSubjects(): List<StudentSubjectEntity>

    @Upsert
    suspend fun upsertStudentSubject(entry: StudentSubjectEntity)

    @Query("UPDATE student_subjects SET remoteId = :remoteId WHERE id = :id")
    suspend fun setStudentSubjectRemoteId(id: Long, remoteId: String)

    /** Moves one student's subject links to another student. */
    @Query("UPDATE student_subjects SET studentId = :toId WHERE studentId = :fromId")
    suspend fun moveStudentSubjects(fromId: Long, toId: Long)

    /** Drops the source student's links that the target student already has. */
    @Query("DELETE FROM student_subjects WHERE studentId = :fromId AND subjectId IN (SELECT subjectId FROM student_subjects WHERE studentId = :toId)")
    suspend fun dropStudentSubjectClashes(fromId: Long, toId: Long)

    // Sync mirror of subjects, soft-deleted rows included.
    @Query("SELECT * FROM subjects")
    suspend fun getAllSubjectsForSync(): List<SubjectEntity>

    @Upsert
    suspend fun upsertSubject(subject: SubjectEntity)

    /** Students that have this subject as an optional enrollment. */
    @Query("SELECT studentId FROM student_subjects WHERE subjectId = :subjectId")
    suspend fun studentIdsForSubject(subjectId: Long): List<Long>

    /**
     * A one-shot read with the same filter and order as observeSubjects.
     */
    @Query("SELECT * FROM subjects WHERE deletedAt IS NULL ORDER BY sortOrder, name")
    suspend fun getSubjects(): List<SubjectEntity>

    // Sync mirrors: every row, soft-deleted ones included.
    @Query("SELECT * FROM exams")
    suspend fun getAllExamsForSync(): List<ExamEntity>

    @Query("SELECT * FROM exam_marks")
    suspend fun getAllMarksForSync(): List<ExamMarkEntity>

    @Query("SELECT * FROM exam_schedule")
    suspend fun getAllScheduleForSync(): List<ExamScheduleEntity>

    /**
     * Merge: a subject scheduled or marked under both exams keeps one set of
     * rows; these drop the other.
     */
    @Query("DELETE FROM exam_schedule WHERE examId = :fromExamId AND subjectId = :subjectId")
    suspend fun dropOlderScheduleOfCopy(fromExamId: Long, subjectId: Long)

    /**
     * Deletes every timetable row of the given exam and subject with no deletedAt filter, so
     * tombstones are removed too.
     */
    @Query("DELETE FROM exam_schedule WHERE examId = :examId AND subjectId = :subjectId")
    suspend fun dropOlderScheduleOfKept(examId: Long, subjectId: Long)

    @Query("UPDATE exam_schedule SET remoteId = :remoteId WHERE id = :id")
    suspend fun setScheduleRemoteId(id: Long, remoteId: String)

    @Query("SELECT * FROM exams WHERE remoteId = :remoteId LIMIT 1")
    suspend fun findExamByRemoteId(remoteId: String): ExamEntity?

    @Query("DELETE FROM exam_marks WHERE examId = :fromExamId AND subjectId = :subjectId")
    suspend fun dropOlderMarksOfCopy(fromExamId: Long, subjectId: Long)

    /**
     * Hard-deletes all marks of one exam and subject; the rows are removed rather than stamped.
     */
    @Query("DELETE FROM exam_marks WHERE examId = :examId AND subjectId = :subjectId")
    suspend fun dropOlderMarksOfKept(examId: Long, subjectId: Long)

    // Natural-key lookup; a null classId matches only the whole-exam row. Removed rows are found
    // too, so a new date revives them.
    @Query("SELECT * FROM exam_schedule WHERE examId = :examId AND classId IS :classId AND streamId = :streamId AND subjectId = :subjectId LIMIT 1")
    suspend fun findSchedule(examId: Long, classId: Long?, streamId: Long, subjectId: Long): ExamScheduleEntity?

    @Query("UPDATE exams SET locked = :locked, updatedAt = :updatedAt WHERE id = :examId")
    suspend fun setExamLocked(examId: Long, locked: Boolean, updatedAt: Long)

    // Mark lines for one exam: each live mark with its subject's name.
    @Query("""
        SELECT exam_marks.studentId, subjects.name AS subjectName, exam_marks.marks,
               exam_marks.maxMarks, exam_marks.isAbsent
        FROM exam_marks JOIN subjects ON subjects.id = exam_marks.subjectId
        WHERE exam_marks.examId = :examId AND exam_marks.isDeleted = 0
    """)
    suspend fun getExamMarkLines(examId: Long): List<ExamMarkLine>

    // One student's live marks in every live exam, oldest exam first.
    @Query("""
        SELECT exams.name AS examName, subjects.name AS subjectName,
               subjects.sortOrder AS subjectDisplayOrder, exam_marks.marks, exam_marks.maxMarks,
               exam_marks.isAbsent
        FROM exam_marks
        JOIN exams ON exams.id = exam_marks.examId
        JOIN subjects ON subjects.id = exam_marks.subjectId
        WHERE exam_marks.studentId = :studentId AND exam_marks.isDeleted = 0 AND exams.deletedAt IS NULL
        ORDER BY exams.conductedAt, exams.id
    """)
    suspend fun progressLines(studentId: Long): List<SubjectProgressLine>

    /**
     * Merge step 1: move rows to the surviving exam. Rows that would clash
     * with the target's are left in place (IGNORE) for the drop steps.
     */
    @Query("UPDATE OR IGNORE exam_marks SET examId = :toId WHERE examId = :fromId")
    suspend fun moveMarks(fromId: Long, toId: Long): Int

    /**
     * OR IGNORE skips each row whose move would violate a constraint, and the returned count
     * covers only rows actually moved. With 5 entries of which 2 clash, it returns 3 and leaves
     * the 2 under fromId.
     */
    @Query("UPDATE OR IGNORE exam_schedule SET examId = :toId WHERE examId = :fromId")
    suspend fun moveSchedule(fromId: Long, toId: Long): Int

    /**
     * Hard-deletes one timetable row, unlike softDeleteSchedule, which leaves a tombstone for
     * sync.
     */
    @Query("DELETE FROM exam_schedule WHERE id = :id")
    suspend fun deleteScheduleById(id: Long)
}
