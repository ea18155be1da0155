/*
 * One label-value line of a summary card: the label on the left in the muted colour, the value on
 * the right in bold.
 */
package com.sollelor.juniorcollege.ui.screens.reports

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shows [key] and its [value] on one line, the value in [color] (the normal text colour by default). */
@Composable
fun Kv(key: String, value: String, color: Color = Color.Unspecified) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(key, Modifier.weight(1f), color = MaterialTheme.colorScheme.outline)
        Text(value, fontWeight = FontWeight.SemiBold, color = color)
    }
}
