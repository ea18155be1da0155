/*
 * Shows outstanding fee balances grouped by class. It reads the groups from a view model built
 * with the app's student, fee and master repositories. The user can copy the whole list as plain
 * text or send a reminder per student. The screen collects the view model's group flow and derives
 * the grand total from the group subtotals. It passes those same groups and that total to the
 * clipboard text builder, so the copied text matches what is on screen. Role checks gate the whole
 * screen and, separately, the reminder button.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import com.sollelor.juniorcollege.ui.theme.sollelorTopBarColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeesDefaultersScreen(navController: NavController) {
    val context = LocalContext.current
    val app = context.applicationContext as SollelorApp
    // The factory is used with the default view-model owner, so the initializer runs only when no
    // view model exists for this back-stack entry yet; recompositions reuse the same instance and
    // repositories.
    val vm: FeesDefaultersViewModel = viewModel(factory = viewModelFactory {
        initializer { FeesDefaultersViewModel(app.studentRepository, app.feeRepository, app.masterRepository) }
    })
    val groups by vm.groups.collectAsState()
    // Recomputed on every recomposition from the current groups; an empty list gives 0.0, which
    // the card shows as ₹0.
    val grandTotal = groups.sumOf { it.subtotal }

    // When the role lacks "fees", only a bare scaffold with a back button is shown and the
    // function returns early, so the list and export UI are never composed, though the view model
    // above has already been created.
    if (!canUse("fees")) { Scaffold(topBar = {
        TopAppBar(
            title = { Text("Fees Defaulters") },
            colors = sollelorTopBarColors(),
            navigationIcon = { IconButton(onClick = { navController.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
        )
    }) { _ -> AccessDenied("Fees defaulters is not in your role.") }; return }

    Scaffold(
        topBar = {
            TopAppBar(
                colors = sollelorTopBarColors(),
                title = { Text("Fees Defaulters") },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    var menu by remember { mutableStateOf(false) }
                    IconButton(onClick = { if (groups.isEmpty()) Toast.makeText(context, "No dues found to export.", Toast.LENGTH_SHORT).show() else menu = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Options") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Copies text built from the groups and total captured in this
                        // composition, which is the same data rendered below.
                        DropdownMenuItem(text = { Text("Copy list to clipboard") }, onClick = {
                            menu = false
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("fees_defaulters", buildListText(groups, grandTotal)))
                            Toast.makeText(context, "List copied to clipboard", Toast.LENGTH_SHORT).show()
                        })
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // KPI
            Card(modifier = Modifier.fillMaxWidth().padding(16.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Total Outstanding", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onErrorContainer)
                    Text(money(grandTotal), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
                    Spacer(Modifier.height(4.dp))
                    // The student count sums row counts across groups; for example, groups of 3
                    // and 5 rows show "8 students • 2 classes".
                    Text("${groups.sumOf { it.rows.size }} students • ${groups.size} classes", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onErrorContainer)
                }
            }
            if (groups.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("No dues — everyone is paid up", color = MaterialTheme.colorScheme.outline)
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    // Each group adds one header item followed by one item per row, so the lazy
                    // list holds the group count plus all rows. Items carry no keys, so their
                    // positions shift whenever the groups change.
                    for (g in groups) {
                        item {
                            Text("${g.label} • ${g.rows.size} • ${money(g.subtotal)}", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
                        }
                        for (r in g.rows) {
                            item {
                                ListItem(
                                    headlineContent = { Text(r.name) },
                                    supportingContent = { Text("Roll ${r.rollNo} • ${r.className} ${r.streamName}") },
                                    trailingContent = {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(money(r.balance), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
                                            // The reminder button appears only for roles with the
                                            // "whatsapp" permission; the balance is shown
                                            // regardless.
                                            if (canUse("whatsapp")) {
                                                Spacer(Modifier.width(8.dp))
                                                // Shows a success toast when sendWhatsApp returns
                                                // true. On failure, a blank mobile number is treated
                                                // as the cause, and any other failure is reported as
                                                // WhatsApp not being installed.
                                                IconButton(onClick = { if (sendWhatsApp(context, r.mobile, reminderMessage(r))) Toast.makeText(context, "WhatsApp reminder sent for " + r.name + ".", Toast.LENGTH_SHORT).show() else if (r.mobile.isBlank()) Toast.makeText(context, r.name + " has no mobile number saved.", Toast.LENGTH_SHORT).show() else Toast.makeText(context, "WhatsApp isn't installed on this device.", Toast.LENGTH_SHORT).show() }) {
                                                    Icon(Icons.Default.Chat, contentDescription = "Send WhatsApp reminder to ${r.name}", tint = MaterialTheme.colorScheme.primary)
                                                }
                                            }
                                        }
                                    }
                                )
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Rounds to whole rupees, using grouping separators from the default locale. For example, 12345.6
 * becomes ₹12,346 in an English locale, and a negative amount keeps its minus sign after the
 * symbol, as in ₹-500.
 */
fun money(v: Double) = "₹${"%,.0f".format(v)}"

/** Polite fee-reminder text, personalised per student. */
fun reminderMessage(r: DefaulterRow): String =
    "Dear Parent, the fee balance of ${money(r.balance)} for ${r.name} (${r.className} " +
    "${r.streamName}, Roll ${r.rollNo}) at Lakeside Academy is pending. " +
    "Kindly clear it at the earliest. Thank you."

/**
 * Produces a plain-text report. It starts with a title and a blank line. Each group then gets its
 * label, one indented line per row with roll number, name and balance, a subtotal line and a blank
 * line; a group with two rows yields five lines. The report ends with the grand total.
 */
fun buildListText(groups: List<DefaulterGroup>, grandTotal: Double): String {
    return buildString {
        appendLine("FEES DEFAULTERS — Lakeside Academy")
        appendLine()
        for (g in groups) {
            appendLine(g.label)
            for (r in g.rows) appendLine("  ${r.rollNo}  ${r.name}  —  ${money(r.balance)}")
            // The subtotal comes from the group's own subtotal field, not from summing the printed
            // rows.
            appendLine("  Subtotal: ${money(g.subtotal)}")
            appendLine()
        }
        // Prints the total the caller passed in, rather than recomputing it here, so it always
        // equals the figure on the screen's card.
        appendLine("TOTAL OUTSTANDING: ${money(grandTotal)}")
    }
}
