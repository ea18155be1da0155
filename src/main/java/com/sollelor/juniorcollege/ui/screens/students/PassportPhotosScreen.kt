/*
 * Lets a user pick a class and stream, review each student's photo as a passport-size tile, fix
 * any crop by hand and export the whole set. PassportPhotosScreen reads classes, streams, items,
 * status, busy state and look settings from PassportPhotosViewModel, and sends every action back
 * to it: loading a class, re-detecting, refreshing one thumbnail and exporting. The items are
 * shared mutable objects. The screen and AdjustDialog write their checked flag and box straight
 * onto them, then ask the view model to refresh that item's thumbnail. AdjustDialog edits a crop
 * box in the decoded bitmap's pixels and hands it back in the item's own scale, and pct formats
 * signed percentages.
 */
package com.sollelor.juniorcollege.ui.screens.students

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import com.sollelor.juniorcollege.SollelorApp
import com.sollelor.juniorcollege.ui.components.AppScaffold
import com.sollelor.juniorcollege.util.PassportCrop
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * Passport-size photo cropping for a class or stream.
 */
@Composable
fun PassportPhotosScreen(navController: NavController, userName: String, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext as SollelorApp
    // The factory passes the application object and user name into the view model's constructor;
    // viewModel() reuses one instance across recompositions, so the initializer runs only when
    // none exists yet for this owner.
    val vm: PassportPhotosViewModel = viewModel(factory = viewModelFactory {
        initializer { PassportPhotosViewModel(app, userName) }
    })
    // Classes and streams are collected with an empty list as their starting value, so the pickers
    // begin empty until the first emission; the other four already hold a current value.
    val classes by vm.classes.collectAsState(emptyList())
    val streams by vm.streams.collectAsState(emptyList())
    val items by vm.items.collectAsState()
    val status by vm.status.collectAsState()
    val busy by vm.busy.collectAsState()
    val look by vm.look.collectAsState()

    // Selection and dialog state live in this composable, not the view model, so remember keeps
    // them across recompositions only and they reset when the screen leaves composition.
    var classId by remember { mutableStateOf<Long?>(null) }
    var streamId by remember { mutableStateOf<Long?>(null) }
    // A non-null item opens AdjustDialog for that item, and setting it back to null closes the
    // dialog.
    var adjusting by remember { mutableStateOf<PassportItem?>(null) }
    var confirmSave by remember { mutableStateOf(false) }

    // Names are looked up in the current lists, so an id missing from a list gives a null name,
    // which listOfNotNull then leaves out.
    val className = classes.firstOrNull { it.id == classId }?.name
    val streamName = streams.firstOrNull { it.id == streamId }?.name
    // ZIP name from the picked class and stream, with other characters turned into underscores.
    val fileBase = "Photos " + listOfNotNull(className, streamName).joinToString(" ")
    // For class "XI Sci" and stream "A", the base "Photos XI Sci A" becomes "Photos_XI_Sci_A";
    // with nothing picked it is "Photos_". Plus signs are kept.
    val zipName = fileBase.replace(Regex("[^A-Za-z0-9+]+"), "_")

    AppScaffold(navController, "Passport Photos", "passport_photos", userName, onLogout) { pad ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(104.dp),
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Full-width rows use maxLineSpan, so pickers, panels and hints stretch across every
            // adaptive 104 dp column while tiles fill single cells.
            item(span = { GridItemSpan(maxLineSpan) }) {
                // Each picker sends its new id together with the other current id, so the view
                // model always reloads with both filters; the local id is set first so later calls
                // from the other picker carry it.
                ClassStreamPicker(classes, classId, streams, streamId, busy,
                    onClass = { classId = it; vm.loadClass(it, streamId) },
                    onStream = { streamId = it; vm.loadClass(classId, it) })
            }

            // Only the class id decides what shows here, so a picked stream without a class still
            // shows this hint.
            if (classId == null) {
                item(span = { GridItemSpan(maxLineSpan) }) { Hint("Pick a class or stream to size its ID photos") }
            } else {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        LookPanel(look, onChange = { vm.setLook(it) }, onReset = { vm.resetLook() })
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Both bulk buttons are disabled while busy, so a second refresh or
                            // export cannot be started while one is running.
                            OutlinedButton({ vm.refreshAll() }, enabled = !busy) {
                                Icon(Icons.Default.Refresh, null); Spacer(Modifier.width(6.dp)); Text("Auto-detect all")
                            }
                            // Export does not start here; this button only opens the confirmation
                            // dialog below.
                            Button({ confirmSave = true }, enabled = !busy) {
                                Icon(Icons.Default.CheckCircle, null); Spacer(Modifier.width(6.dp))
                                Text("Export all (${items.size})")
                            }
                        }
                        if (status.isNotBlank()) Text(status, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary)
                        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                }
                // Ticking a tile that has no result yet asks for its thumbnail at once, while
                // unticking only clears the flag; a redo re-runs the thumbnail with the current
                // box.
                itemsIndexed(items) { _, it ->
                    PassportTile(it, onToggle = { on ->
                        it.checked = on
                        if (on && it.result == null) vm.refreshThumb(it)
                    }, onFix = { adjusting = it }, onRedo = { vm.refreshThumb(it) })
                }
                // The empty hint waits until loading ends, so it does not flash while a class is
                // still being fetched.
                if (items.isEmpty() && !busy) {
                    item(span = { GridItemSpan(maxLineSpan) }) { Hint("No students in this class have a photo yet") }
                }
            }
        }
    }

    // When a crop is accepted, the new box is written onto the item, the item is ticked and its
    // thumbnail refreshed, and then the dialog closes.
    adjusting?.let { item ->
        AdjustDialog(item, onDismiss = { adjusting = null }, onUse = { box ->
            item.box = box; item.checked = true; vm.refreshThumb(item); adjusting = null
        })
    }

    if (confirmSave) {
        // Save closes the dialog before calling exportAll with the context and the current ZIP
        // name; the count shown is every loaded item.
        AlertDialog(
            onDismissRequest = { confirmSave = false },
            title = { Text("Save passport photos?") },
            text = { Text("The photo of ${items.size} student(s) will be replaced with the cropped one. The original photos are kept.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmSave = false
                    vm.exportAll(ctx, zipName)
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { confirmSave = false }) { CancelButtonLabel() } })
    }
}

/** Signed percentage label, e.g. "+12%" or "-5%". */
fun pct(v: Float): String {
    // Rounds to a whole percent: 0.124 gives 12 and "+12%", while -0.05 gives -5 and "-5%" because
    // the minus sign comes from the number itself. A value of 0.004 rounds to 0 and gives "0%"
    // with no sign.
    val n = (100 * v).roundToInt()
    return (if (n > 0) "+" else "") + n + "%"
}

/** Drag the box and size it with the slider, then accept the crop. */
@Composable
fun AdjustDialog(item: PassportItem, onDismiss: () -> Unit, onUse: (PassportCrop.Box) -> Unit) {
    // Decoded once per item.
    val bmp = remember(item) { PassportCrop.decode(item.source) }
    // Free the decoded bitmap when the dialog goes away.
    DisposableEffect(bmp) { onDispose { releaseBitmap(bmp) } }
    // If decoding returns null, the dialog asks its caller to close and draws nothing; the release
    // effect above is already registered at this point.
    bmp ?: run { onDismiss(); return }
    val img = remember(bmp) { bmp.asImageBitmap() }
    // Example: an item 1000 wide decoded to a 500 px bitmap gives a scale of 0.5, so a stored box
    // at x 200 opens at x 100.
    val pw = bmp.width; val ph = bmp.height
    // The stored box is in the item's own scale; this dialog works in the decoded bitmap's pixels.
    val scale = pw.toFloat() / item.width

    var box by remember {
        mutableStateOf(PassportCrop.Box(item.box.x * scale, item.box.y * scale, item.box.w * scale, item.box.h * scale))
    }
    // The view width starts at 1 rather than 0, so the drag mapping pw / viewW never divides by
    // zero before the first size report.
    var viewW by remember { mutableStateOf(1f) }
    // Tallest crop: the image height, or a 7:9 crop spanning the full width if that is lower.
    val maxH = min(ph.toFloat(), pw * 9f / 7f)
    // Example: a 700 × 1200 bitmap gives maxH = min(1200, 900) = 900 and minH = 225. A stored box
    // 450 high then opens with the slider at (900 − 450) / 675 ≈ 0.67.
    val minH = maxH * 0.25f
    // Slider position, starting from the box's current height.
    var zoom by remember { mutableStateOf(((maxH - box.h) / (maxH - minH)).coerceIn(0f, 1f)) }

    Dialog(onDismissRequest = onDismiss) {
        Card {
            Column(Modifier.padding(14.dp).widthIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Adjust photo", fontWeight = FontWeight.Bold)
                Text("Drag the box to move it over the face. Squeeze the bar to fit nearly the whole head, close up to drop most of the shoulders.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(280.dp)
                        .clipToBounds()
                        .onSizeChanged { viewW = it.width.toFloat() }
                        .pointerInput(item) {
                            // pointerInput is keyed on the item, so the gesture handler restarts
                            // only for a new item; it reads box and viewW from state on each
                            // event, so it always sees their latest values.
                            detectDragGestures { change, drag ->
                                change.consume()
                                // The picture is drawn fitted, so a screen move maps back
                                // to an image move by the same ratio.
                                val f = pw.toFloat() / viewW
                                // Each drag step moves the box by the mapped amount and clamps it
                                // inside the bitmap. coerceAtLeast(0) keeps the range valid when
                                // the box is larger than the bitmap, because coerceIn throws when
                                // the lower bound exceeds the upper.
                                box = box.copy(
                                    x = (box.x + drag.x * f).coerceIn(0f, (pw - box.w).coerceAtLeast(0f)),
                                    y = (box.y + drag.y * f).coerceIn(0f, (ph - box.h).coerceAtLeast(0f)),
                                )
                            }
                        },
                ) {
                    // The same width ratio maps image pixels to canvas pixels, and offY, half the
                    // height left over by a picture fitted to the width, is added to the box's
                    // top. The picture is drawn with that mapping, so the box sits where it crops.
                    val f = size.width / pw
                    val offY = (size.height - ph * f) / 2f
                    drawImage(image = img, dstOffset = IntOffset(0, offY.roundToInt()), dstSize = IntSize(size.width.toInt(), (ph * f).roundToInt()))
                    // Dim outside the crop so it is clear what the export will keep.
                    val l = box.x * f; val t = offY + box.y * f
                    val w = box.w * f; val h = box.h * f
                    // The four dim bands cover the areas above and below the box across the full
                    // width, then the strips left and right of it at box height, so no pixel is
                    // shaded twice; the yellow 3 px outline is drawn last, on top.
                    drawRect(Color.Black.copy(0.5f), Offset.Zero, androidx.compose.ui.geometry.Size(size.width, t))
                    drawRect(Color.Black.copy(0.5f), Offset(0f, t + h), androidx.compose.ui.geometry.Size(size.width, size.height - t - h))
                    drawRect(Color.Black.copy(0.5f), Offset(0f, t), androidx.compose.ui.geometry.Size(l, h))
                    drawRect(Color.Black.copy(0.5f), Offset(l + w, t), androidx.compose.ui.geometry.Size(size.width - l - w, h))
                    drawRect(Color.Yellow, Offset(l, t), androidx.compose.ui.geometry.Size(w, h), style = Stroke(width = 3f))
                }

                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Zoom", style = MaterialTheme.typography.bodySmall)
                    // Slider example with the 700 × 1200 bitmap: zoom 0 gives h 900 and w 700, the
                    // full width, while zoom 1 gives h 225 and w 175. Because maxH never exceeds
                    // the height or 9/7 of the width, the new box always fits, and the clamps only
                    // shift its position.
                    Slider(
                        value = zoom,
                        onValueChange = {
                            zoom = it
                            // Zoom 0 is the tallest crop, 1 the smallest; the 7:9 box keeps its centre.
                            val h = maxH - it * (maxH - minH)
                            val w = h * 7f / 9f
                            val cx = box.x + box.w / 2f
                            val cy = box.y + box.h / 2f
                            box = PassportCrop.Box(
                                (cx - w / 2f).coerceIn(0f, (pw - w).coerceAtLeast(0f)),
                                (cy - h / 2f).coerceIn(0f, (ph - h).coerceAtLeast(0f)),
                                w, h)
                        },
                        modifier = Modifier.weight(1f))
                }

                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = onDismiss) { CancelButtonLabel() }
                    // Dividing by scale converts the box back to the item's units, so with a scale
                    // of 0.5 a box at x 100 and 175 wide is stored as x 200 and 350 wide; Cancel
                    // leaves the item's box unchanged.
                    Button(onClick = {
                        onUse(PassportCrop.Box(box.x / scale, box.y / scale, box.w / scale, box.h / scale))
                    }) { Text("Use this crop") }
                }
            }
        }
    }
}
