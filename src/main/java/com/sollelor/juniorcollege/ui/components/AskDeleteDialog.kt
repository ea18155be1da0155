/*
 * Only administrators delete records; anyone else asks. AskDeleteDialog shows which record, takes
 * an optional reason, and on "Send request" files it as a pending delete request (in the app's
 * scope, so closing the dialog does not stop it) for the administrators' dashboard. Either button
 * then closes the dialog through onDismiss.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.SollelorApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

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
    val app = LocalContext.current.applicationContext as SollelorApp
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
                val why = reason.trim()
                app.applicationScope.launch {
                    val by = app.sessionManager.loggedInUserName.first().orEmpty()
                    app.deleteRequestRepository.request(entityType, entityId.orEmpty(), itemDescription, why, by)
                }
                onDismiss()
            }) { Text("Send request") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
