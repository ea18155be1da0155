/*
 * The admission pipeline (drawer screen): the enquiries that need the office now (AdmissionPipeline
 * over AdmissionLogic.isActionNow), grouped by stage along the admission path, each with what it
 * waits for; tapping one opens its enquiry.
 */
package com.sollelor.juniorcollege.ui.screens.admissions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.data.local.entity.EnquiryEntity
import com.sollelor.juniorcollege.data.local.entity.EnquiryStatus
import com.sollelor.juniorcollege.data.repository.AdmissionSettingsRepository
import com.sollelor.juniorcollege.data.repository.EnquiryRepository
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.screens.admission.AdmissionLogic
import com.sollelor.juniorcollege.util.AdmissionPipeline
import com.sollelor.juniorcollege.util.FlexibleDate
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/** The pipeline's data: what needs action today, and the settings it was judged by. */
class AdmissionPipelineViewModel(
    enquiryRepository: EnquiryRepository,
    settingsRepository: AdmissionSettingsRepository,
) : ViewModel() {

    /** Pending enquiries with the admission settings, recomputed when either changes. */
    val state: StateFlow<Pair<AdmissionPipeline.Pending, Map<String, String>>> =
        combine(enquiryRepository.observeAll(), settingsRepository.observe()) { all, settings ->
            AdmissionPipeline.pending(all, EnquiryRepository.today(), settings) to settings
        }.stateIn(viewModelScope, SharingStarted.Eagerly, AdmissionPipeline.Pending(emptyList()) to emptyMap())
}

/** What [e] waits for on [today] (yyyy-MM-dd), in the order AdmissionLogic.isActionNow checks. */
fun pipelineReason(e: EnquiryEntity, settings: Map<String, String>, today: String): String =
    when (EnquiryStatus.normalize(e.status)) {
        // This matches the ENROLLED case of AdmissionLogic.isActionNow, which keeps an enquiry
        // pending only until its admission number is set.
        EnquiryStatus.ENROLLED -> "Enrolled — move into the student records"
        // The cases run in the same order as isActionNow: selected first, then a result that is
        // out but not entered, then the follow-up.
        EnquiryStatus.SAMS_SUBMITTED -> when {
            e.govtResult == AdmissionLogic.SELECTED -> "Selected in phase ${e.phase} — enrol the student"
            // The setting is read under resultDateKey, so phase 2 reads "phase2_result"; both it
            // and today are yyyy-MM-dd, so plain string comparison orders them by date.
            e.govtResult.isBlank() && settings[AdmissionLogic.resultDateKey(e.phase)].orEmpty().let { it.isNotBlank() && it <= today } ->
                "Phase ${e.phase} result is out — enter the result"
            else -> "Follow-up due ${FlexibleDate.toDisplay(e.followUpDate)}"
        }
        else -> "Follow-up due ${FlexibleDate.toDisplay(e.followUpDate)}"
    }

/** Enquiries needing an admission action now, by stage. */
@Composable
fun AdmissionPipelineScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    // The application object supplies both repositories for the view model.
    val app = LocalContext.current.applicationContext as SollelorApp
    // The factory runs only when no AdmissionPipelineViewModel exists yet for this screen, so the
    // flow is not rebuilt on recomposition.
    val vm: AdmissionPipelineViewModel = viewModel(factory = viewModelFactory {
        initializer { AdmissionPipelineViewModel(app.enquiryRepository, app.admissionSettingsRepository) }
    })
    // Until the combined flow first emits, this holds the empty Pending and empty settings given
    // to stateIn, so the screen shows "No admission needs action today."
    val state by vm.state.collectAsState()
    val (pending, settings) = state
    // Reasons are worded with today's date as of this composition, while the view model judged
    // pending with the date taken when its flow last emitted.
    val today = EnquiryRepository.today()
    // Statuses are normalized before grouping, so differently written forms of one stage fall into
    // one group.
    val byStage = pending.items.groupBy { EnquiryStatus.normalize(it.status) }
    // Known stages come first, in EnquiryStatus.ALL order; any other normalized status is added
    // after them, so no pending enquiry is left out of the list.
    val stages = EnquiryStatus.ALL.filter { it in byStage } + byStage.keys.filter { it !in EnquiryStatus.ALL }

    AppScaffold(navController, "Admission pipeline", "admission_pipeline", userName, onLogout) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The heading uses pending.total, not the size of the grouped items.
            item {
                Text(
                    if (pending.total == 0) "No admission needs action today." else "${pending.total} admission(s) need action",
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                )
            }
            stages.forEach { stage ->
                item(key = "stage-$stage") {
                    // The count is read from pending.byStage and shows 0 when that map has no
                    // entry for the stage.
                    Text(
                        "${EnquiryStatus.label(stage)} (${pending.byStage[stage] ?: 0})",
                        Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold,
                    )
                }
                // Cards are keyed by enquiry id, and tapping one opens its enquiry under
                // enquiry_edit/<id>.
                items(byStage[stage].orEmpty(), key = { it.id }) { e ->
                    Card(Modifier.fillMaxWidth().clickable { navController.navigate("enquiry_edit/${e.id}") }) {
                        Column(Modifier.padding(12.dp)) {
                            Text(e.studentName, fontWeight = FontWeight.SemiBold)
                            Text(pipelineReason(e, settings, today), style = MaterialTheme.typography.bodySmall)
                            // The mobile line is left out when the number is blank.
                            if (e.mobile.isNotBlank()) Text(e.mobile, color = MaterialTheme.colorScheme.outline, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    }
}
