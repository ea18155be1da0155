/*
 * Shows staff birthdays as a padded column with one row per staff entry: the name, the designation
 * when present, and a call button when a phone number exists. The class holds the list and a
 * Context, and its ColumnScope invoke extension is the composable entry point. The Context is
 * passed to each row's StaffCallAction, which is the button's click handler. An empty list gives
 * an empty column.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.data.local.entity.StaffEntity

class StaffBirthdayListContent(
    val staffBirthdays: List<StaffEntity>,
    val context: Context
) {
    @Composable
    operator fun ColumnScope.invoke(): Unit {
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier.padding(
                all = 12.dp
            ),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            staffBirthdays.forEachIndexed<com.sollelor.juniorcollege.data.local.entity.StaffEntity> { index, s ->
                if (index > 0) {
                    androidx.compose.material3.HorizontalDivider(
                        modifier = androidx.compose.ui.Modifier.padding(
                            horizontal = 0.dp,
                            vertical = 2.dp
                        )
                    )
                }
                androidx.compose.foundation.layout.Row(
                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start
                ) {
                    // Example: name Asha with designation Principal gives "Asha  •  Principal",
                    // while a blank designation leaves just "Asha".
                    val text = (s.staffName + if (s.designation.isNotBlank()) "  •  " + s.designation else "")
                    // Weight 1f makes the text fill the width the button leaves, which pushes the
                    // button to the row's end.
                    androidx.compose.material3.Text(
                        text = text,
                        modifier = androidx.compose.ui.Modifier.weight(1f),
                        style = androidx.compose.material3.MaterialTheme.typography.bodyMedium
                    )
                    // Call button is shown only when the staff member has a phone number
                    if (s.phone.isNotBlank()) {
                        // Each row's handler is built from that row's staff entry and the shared
                        // context.
                        androidx.compose.material3.TextButton(
                            onClick = StaffCallAction(
                                s,
                                context
                            ),
                            content = {
                                androidx.compose.material3.Text("📞", fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                            }
                        )
                    }
                }
            }
        }
    }
}
