/*
 * Exposes timetable data and settings to the screen as StateFlows drawn from several repositories,
 * and turns user actions into repository writes launched on viewModelScope. Derived flows such as
 * the layout, the student groups and the day's staff status combine those sources. Building a
 * timetable takes two steps: build computes a result from the current entries, layout and periods
 * and parks it in preview, then saveBuilt writes that preview's grids. Saving the layout or bells
 * drops any pending preview. The subject pool loaded at init feeds default plans, and most writes
 * report their outcome through message.
 */
package com.sollelor.juniorcollege.ui.screens.timetable

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.sollelor.juniorcollege.data.local.entity.SubstitutionEntity
import com.sollelor.juniorcollege.data.local.entity.TimetableEntryEntity
import com.sollelor.juniorcollege.data.local.entity.TimetablePeriodEntity
import com.sollelor.juniorcollege.data.repository.ExamModuleRepository
import com.sollelor.juniorcollege.data.repository.MasterRepository
import com.sollelor.juniorcollege.data.repository.StaffAttendanceRepository
import com.sollelor.juniorcollege.data.repository.StaffRepository
import com.sollelor.juniorcollege.data.repository.StudentRepository
import com.sollelor.juniorcollege.data.repository.TimetableRepository
import com.sollelor.juniorcollege.util.SubjectStream
import com.sollelor.juniorcollege.util.TimetableBuilder
import com.sollelor.juniorcollege.util.TimetableClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Timetable screen state: periods, layout, bells, plans, builds and substitutions. */
class TimetableViewModel(
    private val timetableRepository: TimetableRepository,
    staffRepository: StaffRepository,
    masterRepository: MasterRepository,
    staffAttendanceRepository: StaffAttendanceRepository,
    studentRepository: StudentRepository,
    private val examModuleRepository: ExamModuleRepository,
    private val actorName: String,
) : ViewModel() {

    /**
     * Each observed list keeps its upstream active while collected plus five seconds, and reads as
     * an empty list until the first emission arrives.
     */
    val periods = timetableRepository.observePeriods()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val entries = timetableRepository.observeEntries()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val substitutions = timetableRepository.observeSubstitutions()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val plans = timetableRepository.observePlans()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val allStaff = staffRepository.observeAll()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val classes = masterRepository.classes().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val streams = masterRepository.allStreams().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val sections = masterRepository.sections().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Saved day/break layout. */
    val layout = timetableRepository.observeLayoutJson()
        .combine(periods) { json, ps -> TimetableBuilder.parseLayout(json, ps.size) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TimetableBuilder.parseLayout(null, 0))

    /** Saved bell timings by key. */
    val bells = timetableRepository.observeSetting("timetable:bells")
        .map { TimetableClock.parseBells(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Every class/stream/section that has at least one active student. */
    val groups = combine(
        studentRepository.observeAllActive(), classes, streams, sections,
    ) { ss, cs, st, se ->
        fun name(rows: List<com.sollelor.juniorcollege.data.local.entity.MasterEntity>, id: Long) =
            rows.firstOrNull { it.id == id }?.name ?: "—"
        // Students are bucketed by their (class, stream, section) ids, and any bucket with a zero
        // or negative id is dropped. For example, two students at (1,2,3) and one at (1,0,3) yield
        // a single group with a count of 2. Missing master names show as "—".
        ss.groupBy { Triple(it.classId ?: 0L, it.streamId ?: 0L, it.sectionId ?: 0L) }
            .filterKeys { it.first > 0 && it.second > 0 && it.third > 0 }
            .map { (k, list) ->
                TtGroup(k.first, k.second, k.third, name(cs, k.first), name(st, k.second), name(se, k.third), list.size)
            }
            .sortedWith(compareBy({ it.className }, { it.streamName }, { it.sectionName }))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    // Subject pool (upper-case stream → list of name/category) from exam-module subjects, loaded once.
    val subjectsByKind = MutableStateFlow<Map<String, List<Pair<String, String>>>>(emptyMap())

    /** Attendance day for [staffStatus]. */
    val date = MutableStateFlow(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()))
    /**
     * flatMapLatest cancels the previous day's query whenever date changes. If a staff id appears
     * twice for a day, the later row's status overwrites the earlier one in the map.
     */
    @OptIn(ExperimentalCoroutinesApi::class, ExperimentalStdlibApi::class)
    val staffStatus = date.flatMapLatest { day ->
        staffAttendanceRepository.observeDay(day)
    }.map { entries -> buildMap { entries.forEach { put(it.staffId, it.status) } } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    /** Last built preview awaiting save. */
    val preview = MutableStateFlow<Pair<List<TtGroup>, TimetableBuilder.Result>?>(null)
    /**
     * One-shot status text set after saves; nothing in this class resets it.
     */
    val message = MutableStateFlow<String?>(null)

    init {
        // The two launches are independent, so default periods and the subject pool may finish in
        // either order.
        viewModelScope.launch { timetableRepository.ensureDefaultPeriods() }
        viewModelScope.launch {
            // Runs once, so later subject edits are not picked up here. The stream key is trimmed
            // and upper-cased, so " Science" and "SCIENCE" share a bucket. Sorting before groupBy
            // keeps each bucket in orderIndex order.
            subjectsByKind.value = examModuleRepository.getSubjects()
                .filter { it.deletedAt == null }
                .sortedBy { it.sortOrder }
                .groupBy({ it.stream.trim().uppercase() }, { it.name to it.category })
        }
    }

    /** Special timings keyed by `yyyy-MM-dd`. */
    val special = timetableRepository.observeSetting("timetable:special")
        .map { TimetableClock.parseSpecial(it) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyMap())

    fun saveSpecial(date: String, value: TimetableClock.Special?) {
        viewModelScope.launch {
            // Copies the whole current map, edits one date, and re-serializes every entry. A null
            // value deletes that date's special timing.
            val m = special.value.toMutableMap()
            if (value == null) m.remove(date) else m[date] = value
            timetableRepository.setSetting("timetable:special", TimetableClock.specialJson(m))
            message.value = if (value == null) "Special timings removed" else "Special timings saved for this date"
        }
    }
    fun setDate(value: String) { date.value = value }

    fun saveBells(keys: List<String>, value: TimetableClock.Bells?, done: String) {
        viewModelScope.launch {
            // LinkedHashMap keeps the existing key order. The same value goes to every key in
            // keys, so keys ["a","b"] with a null value removes both.
            val m = LinkedHashMap(bells.value)
            keys.forEach { k -> if (value == null) m.remove(k) else m[k] = value }
            timetableRepository.setSetting("timetable:bells", TimetableClock.bellsJson(m))
            // A preview built under the old timings is discarded, so saveBuilt has nothing to
            // write until build runs again.
            preview.value = null
            message.value = done
        }
    }

    fun setCell(
        classId: Long, streamId: Long, sectionId: Long, day: Int, period: Int,
        subject: String, teachers: List<Long>, ss: List<String>,
    ) {
        viewModelScope.launch {
            timetableRepository.setCell(classId, streamId, sectionId, day, period, subject, teachers, ss)
        }
    }

    fun removeSubstitution(sub: SubstitutionEntity) {
        viewModelScope.launch { timetableRepository.removeSubstitution(sub) }
    }

    /** Assigns a substitute for the class held by [absentStaffId] in this slot. */
    fun assign(entry: TimetableEntryEntity, absentStaffId: Long, substituteStaffId: Long, onDate: String, note: String) {
        viewModelScope.launch {
            // The slot's period and group ids come from the entry, the date comes from onDate
            // rather than the date flow, and the actor is the name given to the constructor.
            timetableRepository.assignSubstitute(
                date = onDate, period = entry.period,
                classId = entry.classId, streamId = entry.streamId, sectionId = entry.sectionId,
                originalStaffId = absentStaffId, substituteStaffId = substituteStaffId,
                note = note, actor = actorName,
            )
        }
    }

    fun savePeriods(
        kept: List<TimetablePeriodEntity>,
        removed: List<TimetablePeriodEntity>,
    ) {
        viewModelScope.launch { timetableRepository.savePeriods(kept, removed) }
    }

    /** Save the Days & breaks builder (working days + slot pattern). */
    fun saveLayout(l: TimetableBuilder.Layout) {
        viewModelScope.launch {
            timetableRepository.saveLayout(l)
            // build reads layout.value for its slots, so a preview made from the previous layout
            // is thrown away.
            preview.value = null
            message.value = "Days & breaks saved"
        }
    }

    /**
     * The plan editor starts from this group's saved plan; if it has none, a default plan is
     * built from the subject pool (subjects of kind ALL first, then the group's stream kind).
     */
    fun planFor(g: TtGroup, streamName: String): List<TimetableBuilder.Item> {
        val saved = plans.value
            .filter { it.classId == g.classId && it.streamId == g.streamId && it.sectionId == g.sectionId }
            .sortedBy { it.orderIndex }
        // A saved plan wins. Its rows are matched on all three ids and kept in orderIndex order.
        if (saved.isNotEmpty()) return saved.map { TimetableBuilder.Item(it.subject, it.periodsPerWeek, it.teachers()) }
        // An unrecognized stream name falls back to the SCIENCE pool.
        val kind = SubjectStream.keyFor(streamName) ?: "SCIENCE"
        // Subjects of kind ALL come first, followed by the stream's own subjects. When the kind is
        // itself ALL, the prefix stays empty so those subjects are not listed twice.
        val all = if (kind == "ALL") emptyList() else subjectsByKind.value["ALL"] ?: emptyList()
        return TimetableBuilder.defaultPlan(all + (subjectsByKind.value[kind] ?: emptyList()))
    }

    /**
     * Uses the same three-id match as planFor, so it is true exactly when planFor would return
     * saved rows.
     */
    fun hasSavedPlan(g: TtGroup) = plans.value.any {
        it.classId == g.classId && it.streamId == g.streamId && it.sectionId == g.sectionId
    }

    fun savePlan(g: TtGroup, items: List<TimetableBuilder.Item>, label: String) {
        viewModelScope.launch {
            // Items with a blank subject are dropped before saving.
            timetableRepository.savePlan(g.classId, g.streamId, g.sectionId, items.filter { it.subject.isNotBlank() })
            message.value = "Plan saved for $label"
        }
    }

    /** Copy the given plan to the other groups and persist each (replaces their plan). */
    fun copyPlan(items: List<TimetableBuilder.Item>, others: List<TtGroup>) {
        viewModelScope.launch {
            // Groups are saved one after another with the same blank-subject filter, each
            // replacing that group's own plan.
            others.forEach { g ->
                timetableRepository.savePlan(g.classId, g.streamId, g.sectionId, items.filter { it.subject.isNotBlank() })
            }
            // The count is others.size, including when the list is empty.
            message.value = "Plan copied to ${others.size} group(s)"
        }
    }

    /**
     * Build a timetable for [chosen] groups without saving; the result goes to [preview].
     * Teachers' slots in the other groups' entries are treated as busy.
     */
    fun build(
        chosen: List<TtGroup>,
        plansNow: Map<TtGroup, List<TimetableBuilder.Item>>,
        labels: Map<TtGroup, String>,
        seed: Int,
        clock: TimetableClock.Clock,
    ) {
        viewModelScope.launch {
            val layoutNow = layout.value
            // Slot times come from the current layout together with the numbers of the stored
            // periods.
            val times = TimetableBuilder.slots(layoutNow, periods.value.map { it.number })
            // Maps each teacher id to the windows they already hold in groups outside chosen. The
            // chosen groups' own entries are left out because they are about to be rebuilt. For
            // example, teacher 7 teaching group B (not chosen) at window w gives busy[7] = [w].
            val busy = HashMap<Long, MutableList<Any>>()
            entries.value
                .filter { e ->
                    chosen.none { it.classId == e.classId && it.streamId == e.streamId && it.sectionId == e.sectionId }
                }
                .forEach { e ->
                    e.teachers().forEach { t ->
                        busy.getOrPut(t) { mutableListOf() }.add(clock.win(e))
                    }
                }
            // Units already placed for each subject family (class|stream|trimmed lower-case name)
            // in the groups that are not being rebuilt.
            val familyBusy = HashMap<String, MutableList<Any>>()
            entries.value
                .filter { e ->
                    e.subject.isNotBlank() &&
                        chosen.none { it.classId == e.classId && it.streamId == e.streamId && it.sectionId == e.sectionId }
                }
                .forEach { e ->
                    val key = "${e.classId}|${e.streamId}|${e.subject.trim().lowercase()}"
                    // The key ignores section, so all sections of one class and stream share a
                    // family. For example, class 11, stream 2, subject " Physics " becomes
                    // "11|2|physics".
                    familyBusy.getOrPut(key) { mutableListOf() }.add(clock.win(e))
                }
            // The builder runs on the Default dispatcher, keeping the search off the main thread.
            val res = withContext(Dispatchers.Default) {
                TimetableBuilder.build(chosen, times, busy, familyBusy, seed, labels, plansNow, clock)
            }
            // The chosen groups are stored alongside the result, and nothing is written to the
            // repository at this point.
            preview.value = chosen to res
        }
    }

    /** Save a previewed build. */
    fun saveBuilt(plansNow: Map<TtGroup, List<TimetableBuilder.Item>>) {
        // Reads preview synchronously and returns without launching anything when no build is
        // pending.
        val (_, res) = preview.value ?: return
        viewModelScope.launch {
            // Each group in plansNow is looked up in the result's grids by its id triple. Groups
            // without a grid are skipped, and each remaining grid is converted with that group's
            // items and written in turn.
            plansNow.mapNotNull { (g, items) ->
                res.grids[Triple(g.classId, g.streamId, g.sectionId)]?.let { grid ->
                    TimetableBuilder.toEntries(grid, items, g.classId, g.streamId, g.sectionId)
                }
            }.forEach { timetableRepository.replaceTimetable(it) }
            // Cleared only after every group's timetable has been replaced.
            preview.value = null
            message.value = "Timetable saved"
        }
    }
}
