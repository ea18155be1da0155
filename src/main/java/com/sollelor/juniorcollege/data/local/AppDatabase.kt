/*
 * The app's one Room database: registers every table and hands out the DAOs. The handover DAO is
 * the hand-kept HandoverDao_Impl, so Room generates no second one.
 */
package com.sollelor.juniorcollege.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.sollelor.juniorcollege.data.local.dao.DocumentLoanDao
import com.sollelor.juniorcollege.data.local.dao.ExamModuleDao
import com.sollelor.juniorcollege.data.local.dao.ExamRoomDao
import com.sollelor.juniorcollege.data.local.dao.FeeDao
import com.sollelor.juniorcollege.data.local.dao.HandoverDao
import com.sollelor.juniorcollege.data.local.dao.HandoverDao_Impl
import com.sollelor.juniorcollege.data.local.dao.MasterDao
import com.sollelor.juniorcollege.data.local.dao.StudentDao
import com.sollelor.juniorcollege.data.local.dao.StudentDocumentsDao
import com.sollelor.juniorcollege.data.local.entity.AcademicYearEntity
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.CollegeDetailsEntity
import com.sollelor.juniorcollege.data.local.entity.CourseEntity
import com.sollelor.juniorcollege.data.local.entity.DocumentLoanEntity
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.ExamMarkEntity
import com.sollelor.juniorcollege.data.local.entity.ExamRoomEntity
import com.sollelor.juniorcollege.data.local.entity.ExamScheduleEntity
import com.sollelor.juniorcollege.data.local.entity.FeePaymentEntity
import com.sollelor.juniorcollege.data.local.entity.HandoverEntity
import com.sollelor.juniorcollege.data.local.entity.SectionEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentDocumentsEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.StudentFeeEntity
import com.sollelor.juniorcollege.data.local.entity.StudentSubjectEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity

/** The local database; build it once (in the Application) and share it. */
@Database(
    entities = [
        StudentEntity::class,
        AcademicYearEntity::class,
        ClassEntity::class,
        StreamEntity::class,
        SectionEntity::class,
        BatchEntity::class,
        CourseEntity::class,
        CollegeDetailsEntity::class,
        SubjectEntity::class,
        StudentSubjectEntity::class,
        ExamEntity::class,
        ExamMarkEntity::class,
        ExamScheduleEntity::class,
        ExamRoomEntity::class,
        StudentFeeEntity::class,
        FeePaymentEntity::class,
        StudentDocumentsEntity::class,
        DocumentLoanEntity::class,
        HandoverEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    /** Students: imports, sync and in-use checks. */
    abstract fun studentDao(): StudentDao

    /** Academic years, classes, batches, courses, streams and sections. */
    abstract fun masterDao(): MasterDao

    /** Fee headers and payments. */
    abstract fun feeDao(): FeeDao

    /** Subjects, exams, marks and the exam timetable. */
    abstract fun examModuleDao(): ExamModuleDao

    /** Exam rooms. */
    abstract fun examRoomDao(): ExamRoomDao

    /** Documents lent out to students. */
    abstract fun documentLoanDao(): DocumentLoanDao

    /** Students' admission document checklists. */
    abstract fun studentDocumentsDao(): StudentDocumentsDao

    /** Certificate handovers, through the hand-kept implementation. */
    open fun handoverDao(): HandoverDao = HandoverDao_Impl(this)
}
