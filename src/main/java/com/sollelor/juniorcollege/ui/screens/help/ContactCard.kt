/*
 * One important contact as a card: name, role, numbers and email, with buttons to call, text,
 * WhatsApp and email (the number buttons only with a number, the email one only with an address).
 */
package com.sollelor.juniorcollege.ui.screens.help

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.util.ImportantContacts

/** The card of contact [c]; each button runs its action. */
@Composable
fun ContactCard(
    c: ImportantContacts.Contact,
    onCall: () -> Unit,
    onSms: () -> Unit,
    onWhatsApp: () -> Unit,
    onEmail: () -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(c.name, fontWeight = FontWeight.SemiBold)
                if (c.role.isNotBlank()) Text(c.role, style = MaterialTheme.typography.bodySmall)
                if (c.phones.isNotEmpty()) Text(c.phones.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                if (c.email.isNotBlank()) Text(c.email, style = MaterialTheme.typography.bodySmall)
            }
            if (c.phone.isNotBlank()) {
                IconButton(onClick = onCall) { Icon(Icons.Filled.Call, "Call ${c.name}") }
                IconButton(onClick = onSms) { Icon(Icons.Filled.Sms, "Text ${c.name}") }
                IconButton(onClick = onWhatsApp) { Icon(Icons.AutoMirrored.Filled.Chat, "WhatsApp ${c.name}") }
            }
            if (c.email.isNotBlank()) IconButton(onClick = onEmail) { Icon(Icons.Filled.Email, "Email ${c.name}") }
        }
    }
}
