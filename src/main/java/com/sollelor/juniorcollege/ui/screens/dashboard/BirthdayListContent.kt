/*
 * Renders one row per student, showing the name with an optional roll number. When a first mobile
 * number exists, the row adds a button that sends a birthday greeting with the student's name
 * through ContactActions.openWhatsApp. Reading birthdays.value during composition makes the list
 * recompose whenever that State changes.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.data.local.entity.StudentEntity
import com.sollelor.juniorcollege.util.ContactActions

// Card content listing today's student birthdays
@Composable
internal fun ColumnScope.BirthdayListContent(birthdays: State<List<StudentEntity>>, context: Context) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Dividers go only between rows: index 0 gets none, so three students produce two
        // dividers. An empty list renders an empty padded column.
        birthdays.value.forEachIndexed { index, s ->
            if (index > 0) {
                HorizontalDivider(modifier = Modifier.padding(vertical = 2.dp))
            }
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The roll suffix is appended only when rollNo has non-whitespace text; for
                // example, roll 12 gives the name followed by "  •  Roll 12", while a blank roll
                // leaves just the name.
                val name = s.studentName + if (s.rollNo.isNotBlank()) "  •  Roll ${s.rollNo}" else ""
                // weight(1f) gives the name the remaining row width, which pushes any button to
                // the row's end.
                Text(
                    text = name,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // Students with a blank first mobile number get no button, so their row holds only
                // the text.
                if (s.mobileNo1.isNotBlank()) {
                    // A false return from openWhatsApp is reported as an unusable number through a
                    // short toast.
                    TextButton(
                        onClick = {
                            val msg = "Dear ${s.studentName}, wishing you a very Happy Birthday from all of us at Greenfield Academy! 🎂"
                            if (!ContactActions.openWhatsApp(context, s.mobileNo1, msg))
                                Toast.makeText(context, "No valid phone number", Toast.LENGTH_SHORT).show()
                        }
                    ) { Text("📞", fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}
