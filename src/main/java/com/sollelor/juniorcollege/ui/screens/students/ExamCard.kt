/*
 * One exam in a student's exam list: a coloured card with the exam's name, its date and how many
 * subjects the student has marks to enter for; tapping opens the marks, and a delete icon shows
 * when deleting is allowed. Cards take their colours from a small palette by exam id.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.data.local.entity.ExamEntity
import com.sollelor.juniorcollege.data.local.entity.SubjectEntity
import com.sollelor.juniorcollege.util.FlexibleDate

/** The colours of one exam card: its [background] and the [accent] of its title. */
data class ExamCardStyle(val background: Color, val accent: Color)

private val PALETTE = listOf(
    ExamCardStyle(Color(0xFFE8F5E9), Color(0xFF1B5E20)),
    ExamCardStyle(Color(0xFFE3F2FD), Color(0xFF0D47A1)),
    ExamCardStyle(Color(0xFFFFF3E0), Color(0xFFE65100)),
    ExamCardStyle(Color(0xFFF3E5F5), Color(0xFF4A148C)),
)

/** The card colours for the exam numbered [index] (any int, negatives too). */
fun styleFor(index: Int): ExamCardStyle = PALETTE[Math.floorMod(index, PALETTE.size)]

/** The card of [exam] for a student taking [subjects]; [onDelete] null hides the delete icon. */
@Composable
fun ExamCard(exam: ExamEntity, style: ExamCardStyle, subjects: List<SubjectEntity>, onOpen: () -> Unit, onDelete: (() -> Unit)?) {
    Card(
        Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = CardDefaults.cardColors(containerColor = style.background),
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(exam.name, fontWeight = FontWeight.Bold, color = style.accent)
                if (exam.examDate.isNotBlank()) Text(FlexibleDate.toDisplay(exam.examDate), style = MaterialTheme.typography.bodySmall)
                Text("${subjects.size} subject(s)" + if (exam.locked) "  •  locked" else "",
                    style = MaterialTheme.typography.labelSmall, color = Color.DarkGray)
            }
            if (onDelete != null) IconButton(onClick = onDelete) {
                Icon(Icons.Outlined.Delete, "Delete ${exam.name}", tint = MaterialTheme.colorScheme.error)
            }
        }
    }
}
