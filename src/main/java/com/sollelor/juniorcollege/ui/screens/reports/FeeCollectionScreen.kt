/*
 * Shows a fee-collection report for a chosen date range and lets the user export it. The screen
 * reads the date range, report and busy flag from FeeCollectionViewModel's flows. It loads once on
 * entry and regenerates when Generate is pressed. An access check runs before the main layout and
 * swaps in a locked screen. The report can be shared or saved as CSV, or shared as PDF, and
 * payMethodOf and money help group and format the figures.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.canUse
import com.sollelor.juniorcollege.ui.components.DateField
import com.sollelor.juniorcollege.util.FileNames
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeeCollectionScreen(navController: NavController) {
    val context = LocalContext.current
    // The view model needs the application's fee repository, so the application is cast to
    // SollelorApp; any other Application type would throw ClassCastException here.
    val app = context.applicationContext as SollelorApp
    // The factory only runs when no instance exists yet for this owner, so recompositions and
    // configuration changes reuse the same view model and its state.
    val vm: FeeCollectionViewModel = viewModel(
        factory = viewModelFactory {
            initializer { FeeCollectionViewModel(app.feeRepository) }
        },
    )
    // Each collected flow is Compose state, so any emission from the view model recomposes this
    // screen.
    val from by vm.from.collectAsState()
    val to by vm.to.collectAsState()
    val report by vm.report.collectAsState()
    val busy by vm.busy.collectAsState()

    // Keying on Unit runs load() once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    // The CSV is built inside the result callback, so it reflects the report at the moment a file
    // is chosen. A cancelled picker gives a null uri, and a null stream is also skipped, so
    // nothing is written in either case; use closes the stream.
    val csvSave = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv"),
    ) { uri -> uri?.let { context.contentResolver.openOutputStream(it)?.use { s -> s.write(vm.asCsv().toByteArray()) } } }

    // Roles without access to fees only get a locked screen.
    if (!canUse("fees")) {
        // Only the title and back icon appear here, so this layout offers no date fields or export
        // actions.
        Scaffold(
            topBar = { TopAppBar(title = { Text("Fee Collection") },
                navigationIcon = { BackNavIcon(navController) }, colors = sollelorTopBarColors()) },
        ) { pad ->
            Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("🔒 Upgrade to Pro to view fee reports.")
            }
        }
        // The early return stops after the locked layout, but load() above has already been
        // launched.
        return
    }

    // The share-CSV and save-CSV actions work even with no report, exporting whatever asCsv
    // returns. The PDF action needs a non-null report and is disabled otherwise.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Fee Collection") },
                navigationIcon = { BackNavIcon(navController) },
                actions = {
                    IconButton(onClick = {
                        shareCsv(context, vm.asCsv(), FileNames.export("fee-collection", "csv"))
                    }) { Icon(Icons.Filled.Download, "Share CSV") }
                    IconButton(onClick = {
                        csvSave.launch(FileNames.export("fee-collection", "csv"))
                    }) { Icon(Icons.Filled.Description, "Save CSV") }
                    IconButton(
                        onClick = {
                            report?.let { r ->
                                sharePdf(context, "exports",
                                    FileNames.export("fee-collection", "pdf"),
                                    PdfComposer.compose("Fee Collection", vm.period, r.modeRows, r.collectors),
                                )
                            }
                        },
                        enabled = report != null,
                    ) { Icon(Icons.Filled.PictureAsPdf, "Export PDF") }
                },
                colors = sollelorTopBarColors(),
            )
        },
    ) { pad ->
        Column(Modifier.padding(pad).fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                DateField("From", from, { vm.setFrom(it) }, Modifier.weight(1f), false)
                DateField("To", to, { vm.setTo(it) }, Modifier.weight(1f), false)
            }
            // The button is disabled while busy is true, so generate() cannot be triggered again
            // until the flag clears.
            Button(
                onClick = { vm.generate() },
                enabled = !busy,
                modifier = Modifier.padding(horizontal = 16.dp),
            ) { BusyButtonLabel(busy, "Generate") }
            Spacer(Modifier.height(12.dp))
            HorizontalDivider()

            // Nothing shows below the divider until a report exists. The list runs as the header,
            // the mode rows, the collector rows, then the payment-method rows.
            report?.let { r ->
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    item {
                        // Both totals come from the mode rows. For example, modes of 1500 and 2500
                        // show "Total: ₹4,000", and the student figure is the sum of the per-mode
                        // counts.
                        Text(
                            "Total: ${money(r.modeRows.sumOf { it.total })}   " +
                                "Students: ${r.modeRows.sumOf { it.students }}",
                            fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text("By mode", style = MaterialTheme.typography.titleSmall)
                    }
                    // The items are indexed into the list instead of passing the list itself, with
                    // one ListRow per mode.
                    items(r.modeRows.size) { i ->
                        val m = r.modeRows[i]
                        ListRow(name = m.mode, sub = "${m.students} students",
                            value = money(m.total))
                    }
                    item {
                        Spacer(Modifier.height(4.dp))
                        Text("By collector", style = MaterialTheme.typography.titleSmall)
                    }
                    items(r.collectors.size) { i ->
                        val c = r.collectors[i]
                        ListRow(name = c.name, sub = "${c.students} students",
                            value = money(c.total))
                    }
                    item {
                        Spacer(Modifier.height(4.dp))
                        Text("Payment method (from notes)",
                            style = MaterialTheme.typography.titleSmall)
                    }
                    items(r.payMethodRows.size) { i ->
                        val p = r.payMethodRows[i]
                        ListRow(name = p.mode, sub = "${p.students} students",
                            value = money(p.total))
                    }
                }
            }
        }
    }
}

@JvmField
val PAY_METHOD_ORDER = listOf("Cash", "UPI", "Bank", "Cheque")

/** Leading run of letters in the trimmed note, matched case-insensitively
 *  against [PAY_METHOD_ORDER]: "Cash - partial" → "Cash"; no match → "Not given". */
fun payMethodOf(note: String): String {
    // Only letters count, so "  upi ref 9" gives "upi", which matches "UPI". "BankTransfer" stays
    // whole and matches nothing, and an empty note gives an empty head, which also falls to "Not
    // given".
    val head = note.trim().takeWhile { it.isLetter() }
    return PAY_METHOD_ORDER.firstOrNull { it.equals(head, ignoreCase = true) } ?: "Not given"
}
