/*
 * Only administrators delete records; anyone else asks. AskDeleteDialog shows which record, takes
 * an optional reason, and on "Send request" hands a DeleteAsk to the sender the app's root provides
 * through LocalDeleteAsks (which files it as a pending delete request for the administrators'
 * dashboard). Either button then closes the dialog through onDismiss.
 */
package com.sollelor.juniorcollege.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * A request to delete one record: [itemDescription] names it for the administrator, [entityType]
 * is its table ("staff", "exams", "contact_logs"), [entityId] its shared id (null if it was never
 * synced), [dependentType] the area it belongs to, and [reason] why it should go (may be blank).
 */
data class DeleteAsk(
    val itemDescription: String,
    val entityType: String,
    val entityId: String?,
    val dependentType: String,
    val reason: String,
)

/** Sends a [DeleteAsk] on its way; the app's root provides it. */
val LocalDeleteAsks = staticCompositionLocalOf<(DeleteAsk) -> Unit> {
    error("No delete-request sender: the app's root must provide LocalDeleteAsks")
}

/**
 * Asks an administrator to delete the record described by [itemDescription] ([entityType] /
 * [entityId], part of [dependentType]). "Send request" sends it with the typed reason; both
 * buttons, and tapping outside, then call [onDismiss].
 */
@Composable
fun AskDeleteDialog(
    itemDescription: String,
    entityType: String,
    entityId: String?,
    dependentType: String,
    onDismiss: () -> Unit,
) {
    val send = LocalDeleteAsks.current
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Ask to delete") },
        text = {
            Column {
                Text(itemDescription, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                Text(
                    "Only an administrator can delete this. Your request goes to them to approve.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.outline,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    label = { Text("Reason (optional)") },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                send(DeleteAsk(itemDescription, entityType, entityId, dependentType, reason.trim()))
                onDismiss()
            }) { Text("Send request") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
