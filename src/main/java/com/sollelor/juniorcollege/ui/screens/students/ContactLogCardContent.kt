/*
 * Renders one contact-log record as a card body. Every value comes straight from the passed
 * entity, and edits go through the view model. The delete icon either calls the view model's
 * delete or, for non-admin users, opens a confirmation dialog whose open flag is the card's only
 * local state. Optional text fields appear only when non-blank, and the follow-up line picks one
 * of three states from the done flag and a comparison against the caller's today string.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.sollelor.juniorcollege.data.local.entity.ContactChannel
import com.sollelor.juniorcollege.data.local.entity.ContactLogEntity
import com.sollelor.juniorcollege.ui.LocalIsAdmin
import com.sollelor.juniorcollege.ui.components.AskDeleteDialog
import com.sollelor.juniorcollege.util.FlexibleDate

/**
 * One contact-log entry: channel + date, reason, note, who logged it,
 * and — if it carries a follow-up date — an inline follow-up line with a
 * Mark-done button.
 */
@Composable
internal fun ContactLogCardContent(
    e: ContactLogEntity,
    vm: ContactLogViewModel,
    today: String,
) {
    Column(Modifier.padding(12.dp)) {
        // Top row: channel + date + delete.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the label all leftover width, so the delete icon stays pinned at the
            // row's right end even when the label is long.
            Text(
                "${ContactChannel.label(e.channel)}  •  ${
                    FlexibleDate.toDisplay(
                        e.contactDate
                    )
                }",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold
            )
            val isAdmin = LocalIsAdmin.current
            // Remembered per card, so each entry controls its own dialog. It survives
            // recomposition but, being plain remember rather than a saveable state, resets when
            // the composition is recreated.
            var confirmDelete by remember { mutableStateOf(false) }
            // Admins delete directly; others file a delete request.
            IconButton(onClick = { if (isAdmin) vm.delete(e) else confirmDelete = true }) {
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = "Delete",
                    tint = MaterialTheme.colorScheme.error
                )
            }
            if (confirmDelete) {
                // The label repeats the channel and date so the dialog names the record. The
                // record is identified by its uid within the contact_logs collection, with
                // students passed as the cascade parent.
                AskDeleteDialog(
                    itemDescription = "Contact log: ${ContactChannel.label(e.channel)} ${
                        FlexibleDate.toDisplay(
                            e.contactDate
                        )
                    }",
                    entityType = "contact_logs",
                    entityId = e.uid,
                    dependentType = "students",
                    onDismiss = { confirmDelete = false }
                )
            }
        }
        // A blank reason, note or author is skipped entirely, leaving no empty rows in the card.
        if (e.reason.isNotBlank()) Text(
            e.reason,
            style = MaterialTheme.typography.bodyMedium
        )
        if (e.note.isNotBlank()) Text(
            e.note,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline
        )
        if (e.createdBy.isNotBlank()) {
            Text(
                "by ${e.createdBy}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.outline
            )
        }
        // Follow-up block, only for entries that carry a follow-up date.
        if (e.followUpDate.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // This is a plain string comparison. Overdue is true only when the follow-up text
                // sorts before today character by character, which matches calendar order only
                // when both strings use the same zero-padded, year-first form. Done entries are
                // never overdue.
                val overdue = !e.followUpDone && e.followUpDate < today
                Text(
                    when {
                        // Done is tested first, so a completed follow-up shows this text whatever
                        // its date.
                        e.followUpDone -> "Follow-up done"
                        overdue -> "Follow-up overdue — ${
                            FlexibleDate.toDisplay(
                                e.followUpDate
                            )
                        }"

                        else -> "Follow up on ${FlexibleDate.toDisplay(e.followUpDate)}"
                    },
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelLarge,
                    color = if (overdue) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.primary,
                )
                // Once followUpDone is set the button is not drawn, so markFollowUpDone can only
                // be triggered for open follow-ups.
                if (!e.followUpDone) {
                    TextButton(onClick = { vm.markFollowUpDone(e) }) {
                        Text("Mark done")
                    }
                }
            }
        }
    }
}
