/*
 * Drives a staff roll-call screen: the selected date in the UI state picks which saved records are
 * observed. Those records come back tagged with their date, so a load for an earlier date can be
 * spotted and ignored. A collector started in init merges active staff, saved rows and staged
 * marks into one full map. Edits only change that in-memory map until saveAttendance resolves a
 * status for every active staff member and writes them all. Saving waits until the records for the
 * selected date have loaded.
 */
package com.sollelor.juniorcollege.ui.screens.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceEntity
import com.sollelor.juniorcollege.data.local.entity.StaffAttendanceStatus
import com.sollelor.juniorcollege.data.local.entity.StaffEntity
import com.sollelor.juniorcollege.data.repository.StaffAttendanceRepository
import com.sollelor.juniorcollege.data.repository.StaffRepository
import com.sollelor.juniorcollege.util.YearLock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Logic for marking daily college-staff attendance. Staff marking is a flat roll-call: one set of
 * statuses keyed on `staffId → status` for one date, staged in memory and written only on an
 * explicit save.
 */
class StaffAttendanceViewModel(
    staffRepository: StaffRepository,
    private val staffAttendanceRepository: StaffAttendanceRepository,
) : ViewModel() {

    // ── Active college staff only ─────────────────────────────────────────────────────────────
    val activeStaff: StateFlow<List<StaffEntity>> = staffRepository.observeAll()
        .map { it.filter { s -> s.isActive } }      // college roll-call only takes active staff
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // ── State ────────────────────────────────────────────────────────────────────────────────
    private val _state = MutableStateFlow(StaffAttendanceUiState())
    /**
     * Exposed with the read-only type, so every change to the state goes through the methods
     * below.
     */
    val state: StateFlow<StaffAttendanceUiState> = _state

    // Records for the selected date, tagged with the date they were loaded for, so that readers
    // can tell whether the records already belong to the currently selected date.
    private val existingTagged: StateFlow<Pair<String, List<StaffAttendanceEntity>>> =
        _state
            .map { it.date }
            .distinctUntilChanged()
            .flatMapLatest { date -> staffAttendanceRepository.observeForDate(date).map { date to it } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "" to emptyList())

    // True once the loaded records are tagged with the currently selected date.
    val loadedForDate: StateFlow<Boolean> = combine(_state, existingTagged) { s, (tagFor, _) -> tagFor == s.date }
        .distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    // ── Already-saved data for the selected date ──────────────────────────────────────────────
    private val existingForDate: StateFlow<List<StaffAttendanceEntity>> = existingTagged
        .map { it.second }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Public alias of the same flow, so readers see exactly the rows the hydration and save logic
     * use.
     */
    val dayRecords = existingForDate

    /** Number of staff who already have an attendance row for the selected date. */
    val alreadySavedCount: StateFlow<Int> = existingForDate
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // Pre-populate the marks from the records for the selected date. For each active staff member
    // a mark the user has already staged wins over the saved status, which wins over PRESENT.
    // The state is only replaced when the rebuilt map differs from the current one.
    init {
        // This collector runs for the whole life of the view model, which keeps activeStaff and
        // existingTagged subscribed. Their .value reads in saveAttendance are therefore current.
        viewModelScope.launch {
            // Re-runs when the staff list or the tagged records change. Staged marks are read from
            // _state inside the block, so a new mark does not trigger a rebuild by itself.
            combine(activeStaff, existingTagged) { staff, existingTagged -> staff to existingTagged }.collect { (staff, existingTagged) ->
                // Drop the emission if it's tagged for a date other than the selected one,
                // applying it would paint the wrong date's marks into the selected day.
                val (tagFor, existing) = existingTagged
                if (tagFor != _state.value.date) return@collect

                // Turns the rows into a per-staff lookup; if two rows share a staffId, the last
                // one wins.
                val existingByStaff = existing.associateBy { it.staffId }
                val currentMark = _state.value.markedStatus

                // Example: for active staff 1, 2 and 3, with 1 staged as status A and 2 saved as
                // B, the result is {1→A, 2→B, 3→PRESENT}.
                val hydrated = staff.associate { s ->
                    val status = currentMark[s.id]                            // staged mark
                        ?: existingByStaff[s.id]?.status                      // saved record
                        ?: StaffAttendanceStatus.PRESENT                      // default
                    s.id to status
                }

                // Skipping an equal map avoids emitting an identical state. Because the map holds
                // only active staff, a replacement also drops staged marks for anyone no longer
                // active.
                if (hydrated != currentMark) {
                    _state.value = _state.value.copy(markedStatus = hydrated)
                }
            }
        }
    }

    // Selecting the date that is already selected does nothing; a new date (formatted in UTC)
    // clears the staged marks and the saved flag.
    fun setDate(millis: Long) {
        // A new formatter is built on each call and pinned to UTC. A millis value just before UTC
        // midnight still gives that UTC day, even if the device's local day has already changed.
        val newDate = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(millis))
        // Without this guard, re-picking the current date would wipe the staged marks.
        if (newDate == _state.value.date) return
        // The marks are emptied so that staged entries do not win over the new date's saved rows
        // when hydration runs again.
        _state.value = _state.value.copy(date = newDate, markedStatus = emptyMap(), saved = false)
    }

    /** Stages [status] for one staff member in the roll-call. */
    fun mark(staffId: Long, status: StaffAttendanceStatus) {
        // Overwrites any earlier staged mark for this staffId and clears saved, so a finished save
        // no longer shows as done after an edit.
        _state.value = _state.value.copy(
            markedStatus = _state.value.markedStatus + (staffId to status),
            saved = false,
        )
    }

    /** Stages PRESENT for every staff member in [staffIds]. */
    fun markAllPresent(staffIds: List<Long>) {
        // Only the listed ids are overwritten; staged marks for anyone else stay as they were.
        _state.value = _state.value.copy(
            markedStatus = _state.value.markedStatus + staffIds.associateWith { StaffAttendanceStatus.PRESENT },
            saved = false,
        )
    }

    // Does nothing while a save is running, before the records for the selected date have loaded,
    // or when the year lock refuses the date. Every active staff member gets the staged mark,
    // else the status already recorded for this date, else PRESENT. An existing row is only
    // copied with a new status and timestamp when its status changed.
    fun saveAttendance() {
        val s = _state.value
        if (s.isSaving) return
        // Checks the tag directly, using the same rule as loadedForDate.
        if (existingTagged.value.first != s.date) return       // records for s.date not loaded yet, ignore
        if (YearLock.refuse(s.date)) return   // date refused by the year lock
        viewModelScope.launch {
            // Built from the snapshot s, and after this step repeat calls stop at the isSaving
            // guard.
            _state.value = s.copy(isSaving = true)
            val now = System.currentTimeMillis()
            // Example: with 1 staged as A, 2 saved as B and 3 with no row, the result is 1 from
            // the staged mark, 2's existing row passed through unchanged, and a new PRESENT entity
            // for 3.
            val entities = activeStaff.value.map { staff ->
                val existingRecord = staffAttendanceRepository.find(staff.id, s.date)
                val resolved = s.markedStatus[staff.id] ?: existingRecord?.status ?: StaffAttendanceStatus.PRESENT
                if (existingRecord != null) {
                    if (existingRecord.status != resolved) existingRecord.copy(status = resolved, updatedAt = now) else existingRecord
                } else {
                    StaffAttendanceEntity(staffId = staff.id, date = s.date, status = resolved)
                }
            }
            // All active staff are written together, including rows whose status did not change.
            staffAttendanceRepository.saveAttendance(entities)
            // Reads the current state rather than s, so marks staged while the save ran are kept.
            _state.value = _state.value.copy(isSaving = false, saved = true)
        }
    }

}
