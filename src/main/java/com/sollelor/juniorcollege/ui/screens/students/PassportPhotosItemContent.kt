/*
 * Draws the control block of a passport-photo screen as one lazy-grid item: class and stream
 * pickers, a pick button, brightness and contrast sliders, a status line and save buttons. The
 * caller supplies every state handle and the view model. Reading each value during composition
 * redraws the block when that state changes. Clicks either write back to the mutable states or
 * call the view model.
 */
package com.sollelor.juniorcollege.ui.screens.students

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sollelor.juniorcollege.ui.components.LabeledDropdown

/**
 * Holds no state of its own. Each property is a handle shared with the caller, so the same class
 * and stream selections and confirmSave flag are visible outside.
 */
internal class PassportPhotosItemContent(
    private val classes: State<List<Pair<Long, String>>>,
    private val classId: MutableState<Long?>,
    private val streams: State<List<Pair<Long, String>>>,
    private val streamId: MutableState<Long?>,
    private val busy: State<Boolean>,
    private val vm: PassportPhotosViewModel,
    private val look: State<PassportLook>,
    private val status: State<String>,
    private val items: State<List<*>>,
    private val confirmSave: MutableState<Boolean>,
    private val context: Context,
    private val zipName: String,
) {
    /**
     * Being an operator, an instance is called like a function with the grid item scope.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Every photo is cropped to passport size (3.5 x 4.5 cm) around the face. " +
                    "Tap a photo to move or zoom its box. Save puts the cropped photos in the " +
                    "ERP (the originals are kept) and shares them all as one ZIP, each named " +
                    "like IS25-001-ASHA RANI MEHTA.jpg.",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Options are Pairs of Long and String. The lambdas hand the dropdown the second
                // and first parts, and the selection callback stores the result in classId.
                LabeledDropdown(
                    "Class", classes.value, classId.value,
                    { it.second }, { it.first },
                    { classId.value = it },
                    modifier = Modifier.weight(1f),
                )
                // Works like the class dropdown but writes to streamId, so the two selections are
                // independent.
                LabeledDropdown(
                    "Stream", streams.value, streamId.value,
                    { it.second }, { it.first },
                    { streamId.value = it },
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))
            // Both ids are read into locals and checked again on click. This is because the
            // button's enabled flag comes from the last composition, while the click handler reads
            // the values at tap time.
            Button(
                onClick = {
                    val cid = classId.value
                    val sid = streamId.value
                    if (cid != null && sid != null) vm.pick(cid, sid)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && classId.value != null && streamId.value != null,
            ) { Text("Pick photos") }
            Spacer(Modifier.height(6.dp))
            Text(
                "For a white background, use Passport Photos on the website " +
                    "(in the menu, under Students).",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.bodySmall,
            )

            // Brightness and contrast adjustments.
            Text("Brightness ${pct(look.value.bright)}", style = MaterialTheme.typography.labelMedium)
            // With range -0.2 to 0.4 and 11 steps, the slider snaps to 13 positions spaced 0.05
            // apart, for example -0.2, -0.15 and so on up to 0.4. Each change sends vm.setLook a
            // copy of look with only bright replaced. The thumb follows look, so it moves only as
            // that state updates.
            Slider(
                value = look.value.bright,
                onValueChange = { vm.setLook(look.value.copy(bright = it)) },
                valueRange = -0.2f..0.4f,
                steps = 11,
            )
            Text("Contrast ${pct(look.value.contrast)}", style = MaterialTheme.typography.labelMedium)
            // Uses the same 13-position grid as brightness but replaces only contrast in the
            // copied look.
            Slider(
                value = look.value.contrast,
                onValueChange = { vm.setLook(look.value.copy(contrast = it)) },
                valueRange = -0.2f..0.4f,
                steps = 11,
            )

            // A blank status takes no space at all, not even its spacer.
            if (status.value.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(status.value, style = MaterialTheme.typography.bodySmall)
            }

            // Saving asks for confirmation through a dialog first.
            if (items.value.isNotEmpty() && !busy.value) {
                // The whole save group vanishes while busy or while there are no items, rather
                // than showing as disabled like the pick button.
                Spacer(Modifier.height(8.dp))
                // Sets only the confirmSave flag and saves nothing itself.
                Button(
                    onClick = { confirmSave.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Save photos to ERP + share as one ZIP") }
                // Calls vm.saveAll straight away with the held context and zipName, without
                // touching confirmSave.
                OutlinedButton(
                    onClick = { vm.saveAll(context, zipName) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("ERP only") }
            }
        }
    }
}
