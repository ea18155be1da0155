/*
 * Turns a flow of student lists into duplicate groups by running DuplicateFinder on each emitted
 * list and passing the result downstream.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.DuplicateFinder
import kotlinx.coroutines.flow.FlowCollector

class DuplicateStudentsCollector(private val downstream: FlowCollector<List<DuplicateGroup>>) :
    FlowCollector<List<StudentEntity>> {
    /** Maps each student list to its duplicate groups. */
    override suspend fun emit(value: List<StudentEntity>) {
        // Each emission is scanned whole, so every new list triggers a full rescan.
        downstream.emit(DuplicateFinder.find(value))
    }
}
