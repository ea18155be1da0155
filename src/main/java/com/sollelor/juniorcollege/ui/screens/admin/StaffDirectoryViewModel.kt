/*
 * Holds the Staff Directory's data: every member of staff not deleted (by name), the "Class
 * Stream" names offered as classes taught, and the save of the add/edit form, which writes the
 * record and an activity-log line.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StaffRepository
import com.sollelor.juniorcollege.util.ActivityLog
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The staff list and its add/edit form. */
class StaffDirectoryViewModel(
    private val staffRepository: StaffRepository,
    masterRepository: MasterRepository,
) : ViewModel() {

    /** Staff not deleted (active or not), by name. */
    val staff: StateFlow<List<StaffEntity>> = staffRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * The classes a teacher can be ticked for: "Class Stream" for each stream of a class that has
     * streams, the class name alone for one that has none.
     */
    val classOptions: StateFlow<List<String>> =
        combine(masterRepository.classes(), masterRepository.allStreams()) { classes, streams ->
            classes.flatMap { c ->
                if (c.hasStreams && streams.isNotEmpty()) streams.map { "${c.name} ${it.name}" } else listOf(c.name)
            }
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Saves the form: updates [existing] with the values, or adds a new member of staff when it
     * is null. Text is trimmed; [classes] is the comma-joined list of classes taught.
     */
    fun save(
        existing: StaffEntity?, name: String, designation: String, phone: String, subjects: String,
        doj: String, active: Boolean, classes: String, login: String, dob: String, father: String,
        address: String,
    ) {
        val base = existing ?: StaffEntity()
        val row = base.copy(
            staffName = name.trim(), designation = designation.trim(), phone = phone.trim(),
            subjects = subjects.trim(), dateOfJoining = doj, isActive = active, classesTaught = classes,
            login = login.trim(), dob = dob, fatherName = father.trim(), address = address.trim(),
        )
        viewModelScope.launch {
            staffRepository.save(row)
            ActivityLog.log("staff", if (existing == null) "Staff added" else "Staff updated", row.staffName)
        }
    }
}
