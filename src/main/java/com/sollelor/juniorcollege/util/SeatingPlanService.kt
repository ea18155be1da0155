/*
 * Prints an exam seating plan: one or more A4 pages per room, each with the exam name, the room
 * and a table of its benches (left and right seat: roll number, name and group), plus a closing
 * page that counts the students of each group per room. The PDF is saved to the exports folder.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.graphics.Paint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/** Writes seating plans as PDF files. */
class SeatingPlanService(private val context: Context) {

    /** The plan [result] for [examName] as a PDF file, or null when it has no seats or cannot be written. */
    suspend fun build(result: SeatingPlan.Result, examName: String): File? = withContext(Dispatchers.IO) {
        if (result.seats.isEmpty()) return@withContext null
        val title = examName.trim().ifBlank { "Exam" }
        val pages = try { PdfPages() } catch (e: Exception) { return@withContext null }
        try {
            val m = 36f
            val widths = listOf(50f, (A4_W - 2 * m - 50f) / 2, (A4_W - 2 * m - 50f) / 2)
            val size = 9f
            fun seat(s: SeatingPlan.Seat?) = s?.let { "${it.student.rollNo}  ${it.student.studentName}\n${it.group}" } ?: "—"
            result.rooms.forEach { room ->
                val benches = result.seats.filter { it.roomName == room.roomName }.groupBy { it.bench }.toSortedMap()
                val rows = benches.map { (b, ss) ->
                    listOf(b.toString(), seat(ss.firstOrNull { it.side == "L" }), seat(ss.firstOrNull { it.side == "R" }))
                }
                var i = 0
                while (i < rows.size) {
                    val c = pages.newPage()
                    var y = 44f
                    c.centred("SEATING PLAN — ${title.uppercase()}", A4_W / 2f, y, textPaint(14f, bold = true), A4_W - 2 * m); y += 18f
                    c.centred("${room.roomName} · ${room.total} students on ${benches.size} of ${room.benches} benches",
                        A4_W / 2f, y, textPaint(10.5f), A4_W - 2 * m); y += 14f
                    val take = ((A4_H - 50f - y) / (2 * size * 1.25f + 8f) - 2).toInt().coerceAtLeast(1)
                    val part = rows.subList(i, minOf(rows.size, i + take))
                    c.table(m, y, widths, listOf("Bench", "Left seat", "Right seat"), part, size, setOf(1, 2), 2)
                    i += part.size
                    c.drawText("Page ${pages.count}", A4_W - m, A4_H - 20f, textPaint(8f, align = Paint.Align.RIGHT))
                }
            }
            // Summary: students of each group per room.
            val groups = result.seats.map { it.group }.distinct()
            val c = pages.newPage()
            var y = 44f
            c.centred("SEATING PLAN — ${title.uppercase()} · SUMMARY", A4_W / 2f, y, textPaint(14f, bold = true), A4_W - 2 * m); y += 22f
            val w0 = 140f
            val rest = (A4_W - 2 * m - w0) / (groups.size + 1)
            val rows = result.rooms.map { room ->
                listOf(room.roomName) + groups.map { g -> result.seats.count { it.roomName == room.roomName && it.group == g }.toString() } +
                    room.total.toString()
            } + listOf(listOf("Total") + groups.map { g -> result.seats.count { it.group == g }.toString() } + result.total.toString())
            c.table(m, y, listOf(w0) + List(groups.size + 1) { rest }, listOf("Room") + groups + "Total", rows, 9.5f, setOf(0), 2,
                boldRows = setOf(rows.size - 1))
            pages.saveFile(context, "Seating_Plan_$title")
        } catch (e: Exception) {
            pages.discard()
            null
        }
    }
}
