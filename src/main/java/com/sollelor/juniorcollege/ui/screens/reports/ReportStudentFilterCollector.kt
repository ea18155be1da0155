/*
 * Narrows each incoming student list using the view model's current filter, sorts the survivors by
 * roll number and emits them downstream. The filter is read on every emission, so a change takes
 * effect with the next list. When a subject is chosen, each emission also asks the repository
 * which students take it.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.util.byRollNo

import kotlinx.coroutines.flow.FlowCollector

/** Filters/sorts the student list and pushes it downstream. */
class ReportStudentFilterCollector(
    private val downstream: FlowCollector<List<StudentEntity>>,
    private val viewModel: ReportStudentTableViewModel,
    private val repository: ExamModuleRepository,
) : FlowCollector<List<StudentEntity>> {
    override suspend fun emit(value: List<StudentEntity>) {
        // Read once so every check below uses the same filter value.
        val f = viewModel.filter
        // Students who take the chosen subject (optional — no subject = everyone).
        val takesSubject: Set<Long>? =
            f.subjectId?.let { repository.studentIdsForSubject(it).toSet() }
        // Each criterion that is null or false lets every student through. For example, if only
        // classId is set, just that class's students remain.
        val out = value
            .filter { s ->
                takesSubject == null || s.id in takesSubject
            }
            .filter { s -> f.streamId == null || s.streamId == f.streamId }
            .filter { s -> f.classId == null || s.classId == f.classId }
            .filter { s -> f.batchId == null || s.batchId == f.batchId }
            .filter { s -> !f.hostellerOnly || s.isHosteller }
            .filter { s -> f.gender == null || genderMatches(s.gender, f.gender) }
            .filter { s -> f.caste == null || casteMatches(s.casteCategory, f.caste) }
            .sortedWith(byRollNo(RollNoKey))
        downstream.emit(out)
    }
}
