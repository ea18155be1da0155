/*
 * Shows the site's contact list as collapsible category sections. Admission settings are collected
 * from the app's repository, and the "site:contacts" entry is parsed and grouped by category. Each
 * group becomes a clickable header, followed by its contact cards only while that category is
 * expanded. Expansion is local Compose state holding category names, so every group starts
 * collapsed. Card buttons pass the contact's phone or email to ContactActions, and a failed
 * WhatsApp launch shows a toast.
 */
package com.sollelor.juniorcollege.ui.screens.help

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.ui.components.EmptyState
import com.sollelor.juniorcollege.util.ContactActions
import com.sollelor.juniorcollege.util.ImportantContacts

@Composable
fun ImportantContactsScreen(
    navController: NavController,
    userName: String,
    onLogout: () -> Unit
) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application object is not a SollelorApp.
    val app = context.applicationContext as SollelorApp
    // Because the initial value is an empty map, the first frames have no contacts entry and show
    // the empty state until the repository emits.
    val settings by app.admissionSettingsRepository.observe()
        .collectAsState(initial = emptyMap())
    // Keyed on the raw setting value, so parsing and grouping rerun only when that value changes,
    // not on every recomposition or on changes to other settings.
    val groups = remember(settings["site:contacts"]) {
        ImportantContacts.grouped(
            ImportantContacts.parse(settings["site:contacts"])
        )
    }
    // Categories currently expanded
    var open by remember { mutableStateOf(setOf<String>()) }

    AppScaffold(
        navController = navController,
        title = "Important Contacts",
        currentRoute = "important_contacts",
        userName = userName,
        onLogout = onLogout
    ) { padding ->
        if (groups.isEmpty()) {
            Box(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                EmptyState(
                    title = "No contacts yet. The administrator adds them on " +
                        "the website: Contacts → Edit page."
                )
            }
            // Returns from the scaffold content lambda, so the list below is never composed when
            // there are no groups.
            return@AppScaffold
        }
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Each group adds one header item, plus one item per contact when the group is
            // expanded; a collapsed group contributes only its header.
            groups.forEach { (category, list) ->
                val total = list.size
                val expanded = category in open
                // The "h_" and "c_" prefixes keep header keys apart from card keys. Card keys
                // include the category, so the same name and phone listed under two categories
                // still get distinct keys.
                item(key = "h_$category") {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Assigning a new set, rather than mutating one, changes the state
                                // and triggers recomposition. The set either drops the category or
                                // adds it, based on `expanded` as read when this header was
                                // composed.
                                open = if (expanded) open - category else open + category
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "$category ($total)",
                            style = MaterialTheme.typography.titleSmall,
                            color = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.weight(1f)
                        )
                        // The arrow mirrors the same `expanded` flag as the toggle, pointing up
                        // while the group is open.
                        Icon(
                            imageVector = if (expanded) Icons.Default.ExpandLess
                                else Icons.Default.ExpandMore,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                if (expanded) {
                    list.forEach { c ->
                        item(key = "c_${category}_${c.name}_${c.phone}") {
                            ContactCard(
                                c = c,
                                onCall = { ContactActions.call(context, c.phone) },
                                onSms = { ContactActions.sms(context, c.phone) },
                                onWhatsApp = {
                                    if (!ContactActions.openWhatsApp(context, c.phone, "")) {
                                        // Shown only when openWhatsApp returns false; the call and
                                        // SMS actions give no such feedback.
                                        Toast.makeText(context, "No valid mobile number",
                                            Toast.LENGTH_SHORT).show()
                                    }
                                },
                                onEmail = { ContactActions.email(context, c.email) }
                            )
                        }
                    }
                }
            }
        }
    }
}
