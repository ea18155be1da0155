/*
 * Builds one subject-count table per stream for the reports screen. It loads every student's
 * subject choices once and maps class ids to names. Then, for each stream, it picks the applicable
 * subjects and passes that stream's students to StudentStats.bySubject.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import com.sollelor.juniorcollege.data.local.entity.StreamEntity
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.util.StudentStats
import com.sollelor.juniorcollege.util.SubjectStream

/**
 * Per-stream tables of subject-wise student counts, built from each student's own
 * subject selections. A stream's subjects are those whose stream applies to the
 * stream's key; streams without a key or without subjects get no table.
 */
internal suspend fun subjectTables(
    students: List<StudentEntity>,
    subjects: List<SubjectEntity>,
    classes: List<ClassEntity>,
    streams: List<StreamEntity>,
    repository: ExamModuleRepository,
): List<ReportsViewModel.SubjectTable> {
    // Maps each student id to their chosen subject ids and is shared by all streams. Students with
    // no selections do not appear in it.
    val subjectsOf = repository.allStudentSubjects()
        .groupBy { it.studentId }
        .mapValues { (_, v) -> v.map { it.subjectId }.toSet() }
    val classNames = classes.associate { it.id to it.name }
    // Streams are ordered by name, descending, and the returned tables keep that order.
    return streams
        .sortedByDescending { it.name }
        .mapNotNull { stream ->
            val kind = SubjectStream.keyFor(stream.name) ?: return@mapNotNull null
            val classSubjects = subjects
                .filter { SubjectStream.applies(it.stream, kind) }
                .sortedBy { it.name }
            // A stream whose key matches no subject is dropped rather than given an empty table.
            if (classSubjects.isEmpty()) return@mapNotNull null
            // subjectIds maps each name back to its id. If two subjects share a name, only the
            // later one's id is kept.
            ReportsViewModel.SubjectTable(
                streamId = stream.id,
                streamName = stream.name,
                table = StudentStats.bySubject(
                    students.filter { it.streamId == stream.id },
                    classNames,
                    classSubjects.map { it.id to it.name },
                    subjectsOf,
                ),
                subjectIds = classSubjects.associate { it.name to it.id },
            )
        }
}
