/*
 * Lays out a title row: the given text, then a pill-shaped gold badge with a fixed short label,
 * vertically centred.
 */
package com.sollelor.juniorcollege.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.ui.theme.sollelorGold

/**
 * The college name with a gold short-name badge; the name ellipsizes so the badge keeps its room.
 */
@Composable
fun CollegeTitle(text: String, maxLines: Int = 1) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // With weight(1f, fill = false) the text keeps its natural width while it fits, and only
        // when too long does it shrink, cut at maxLines with an ellipsis, leaving the badge full
        // size.
        Text(
            text,
            modifier = Modifier.weight(1f, fill = false),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
        if ("VIJC".isNotBlank()) {
            Spacer(Modifier.width(8.dp))
            // RoundedCornerShape(50) is in percent, so the ends are fully round; the dark content
            // color is fixed, not taken from the theme.
            Surface(shape = RoundedCornerShape(50), color = sollelorGold, contentColor = Color(0xFF1B1B1B)) {
                Text(
                    "  VIJC  ",
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}
