/*
 * Builds a comparator that sorts items by a roll-number string.
 * Also holds DocPdf: the app's fixed-layout documents (certificates, admit cards, exam time tables,
 * ID cards, merit certificates, staff notices, mark-register tables, report cards, year report
 * cards, admission forms), each drawn on A4 (or card-size) pages with PdfDocument, saved in the
 * cache exports folder and returned as a FileProvider Uri; null, and no file, when nothing could be
 * made.
 */
package com.sollelor.juniorcollege.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri

/** Orders by roll number: shorter values first, then lexically. Blank or "-" entries sink to the end. */
fun <T> byRollNo(roll: (T) -> String?): Comparator<T> = Comparator { a, b ->
    val ra = roll(a)?.trim().orEmpty().let { if (it == "-") "" else it }
    val rb = roll(b)?.trim().orEmpty().let { if (it == "-") "" else it }
    when {
        ra.isEmpty() && rb.isEmpty() -> 0
        ra.isEmpty() -> 1
        rb.isEmpty() -> -1
        // Comparing length first makes "9" sort before "10"; values of equal length compare
        // character by character.
        ra.length != rb.length -> ra.length.compareTo(rb.length)
        else -> ra.compareTo(rb)
    }
}

/** Fixed-layout PDF documents of the app; every renderer returns the file's Uri, or null on failure. */
object DocPdf {

    /** A certificate or letter page. Without [withLetterhead] the top is left blank for printed letterhead paper. */
    data class CertificatePrint(
        val collegeName: String,
        val collegeAddress: String,
        val title: String,
        val body: String,
        val place: String,
        val date: String,
        val withLetterhead: Boolean,
        val passportPhotoUri: String? = null,
    )

    /** One student's admit card; [rows] are subject to exam date (at most six are printed). */
    data class AdmitCard(
        val studentName: String,
        val fatherName: String,
        val motherName: String,
        val gender: String,
        val dob: String,
        val photoUri: String?,
        val rows: List<Pair<String, String>>,
    )

    /** The admit cards of one exam. */
    data class AdmitCardBatch(val collegeName: String, val collegeAddress: String, val examName: String, val cards: List<AdmitCard>)

    /** One line of an exam time table: date (ISO or as typed), weekday and paper. */
    data class TimeTableRow(val date: String, val weekday: String, val label: String)

    /** An exam time table. */
    data class TimeTableData(
        val collegeName: String,
        val collegeLine: String,
        val title: String,
        val examName: String,
        val subLine: String,
        val rows: List<TimeTableRow>,
    )

    /** A prize or participation certificate: [position] blank means participation. */
    data class MeritCert(
        val studentName: String,
        val classLine: String,
        val event: String,
        val position: String,
        val date: String,
    )

    /** A staff notice. */
    data class StaffNoticePrint(
        val college: String,
        val address: String,
        val phone: String,
        val email: String,
        val refNo: String,
        val date: String,
        val audience: String,
        val subject: String,
        val body: String,
        val signerName: String,
        val signerTitle: String,
    )

    /** A table over pages: column [weights] share the width; [leftCols] are left-aligned. */
    data class TablePrint(
        val college: String,
        val title: String,
        val subtitle: String,
        val headers: List<String>,
        val rows: List<List<String>>,
        val weights: List<Float>,
        val leftCols: Set<Int>,
        val landscape: Boolean,
    )

    /** One student's exam report card; [subjects] are (subject, marks or "AB", out of). */
    data class ReportCard(
        val studentName: String,
        val rollNo: String,
        val classStream: String,
        val fatherName: String,
        val photoUri: String?,
        val subjects: List<Triple<String, String, String>>,
        val total: String,
        val percent: String,
        val division: String,
        val result: String,
        val rank: String,
    )

    /** The report cards of one exam. */
    data class ReportCardBatch(val collegeName: String, val collegeAddress: String, val examName: String, val cards: List<ReportCard>)

    /** One titled block of the admission form: label and value rows. */
    data class FormBlock(val title: String, val rows: List<Pair<String, String>>)

    /** The filled admission form of one applicant. */
    data class AdmissionFormPrint(
        val collegeName: String,
        val collegeAddress: String,
        val title: String,
        val studentName: String,
        val blocks: List<FormBlock>,
    )

    /** A section of the one-student report: label/value items in [cols] columns. */
    data class RptSection(val title: String, val items: List<Pair<String, String>>, val cols: Int = 2)

    /** A table of the one-student report. */
    data class RptTable(val title: String, val headers: List<String>, val rows: List<List<String>>)

    /** The consolidated one-student report. */
    data class ReportData(
        val collegeName: String,
        val collegeAddress: String,
        val photoUri: String?,
        val title: String,
        val sections: List<RptSection>,
        val tables: List<RptTable>,
    )

    // ── Certificates ─────────────────────────────────────────────────────

    /** The certificate page as laid out for every format. */
    internal fun certificatePage(c: CertificatePrint) = LetterPage(
        college = c.collegeName, collegeAddress = c.collegeAddress, letterhead = c.withLetterhead,
        title = c.title, paragraphs = listOf(c.body), place = c.place, date = c.date,
        signer = listOf("Principal", c.collegeName), photoUri = c.passportPhotoUri, base = c.title,
    )

    /** The certificate as a one-page A4 PDF. */
    fun writeCertificate(context: Context, c: CertificatePrint): Uri? = certificatePage(c).pdf(context)

    // ── Admit cards ──────────────────────────────────────────────────────

    /** Two admit cards per A4 page; null when there are no cards. */
    fun admitCards(context: Context, batch: AdmitCardBatch): Uri? {
        if (batch.cards.isEmpty()) return null
        return buildPdf(context, "admit_cards_" + batch.examName) { pages ->
            var c: Canvas? = null
            batch.cards.forEachIndexed { i, card ->
                if (i % 2 == 0) c = pages.newPage()
                val top = if (i % 2 == 0) 20f else A4_H / 2f + 10f
                c!!.admitCard(context, batch, card, top)
                if (i % 2 == 0) c!!.drawLine(20f, A4_H / 2f, A4_W - 20f, A4_H / 2f, linePaint(0.5f, Color.GRAY))
            }
        }
    }

    private fun Canvas.admitCard(context: Context, b: AdmitCardBatch, card: AdmitCard, top: Float) {
        val l = 36f; val r = A4_W - 36f
        drawRect(l, top, r, top + 380f, linePaint(1.2f))
        var y = collegeHeader(b.collegeName, b.collegeAddress, A4_W.toFloat(), top + 26f, 46f)
        centred("ADMIT CARD", A4_W / 2f, y, textPaint(14f, bold = true))
        centred(b.examName, A4_W / 2f, y + 16f, textPaint(11f, bold = true), r - l - 20f)
        y += 40f
        photoBox(context, card.photoUri, RectF(r - 96f, y - 12f, r - 14f, y + 92f))
        val label = textPaint(10.5f, bold = true); val value = textPaint(10.5f)
        listOf("Name" to card.studentName, "Father's Name" to card.fatherName, "Mother's Name" to card.motherName,
            "Gender" to card.gender, "Date of Birth" to showDate(card.dob)).forEach { (k, v) ->
            drawText(k, l + 14f, y, label)
            drawText(": " + fit(v, value, r - l - 230f), l + 110f, y, value)
            y += 17f
        }
        y += 14f
        val rows = card.rows.take(6).map { listOf(it.first, showDate(it.second)) }
        table(l + 14f, y, listOf(260f, 150f), listOf("Subject", "Date of Examination"), rows, 9.5f, setOf(0), 1)
        val sy = top + 362f
        drawText("Signature of the Student", l + 14f, sy, textPaint(9.5f))
        drawText("Principal", r - 14f, sy, textPaint(10f, bold = true, align = Paint.Align.RIGHT))
    }

    // ── Exam time table ──────────────────────────────────────────────────

    /** The exam time table on as many A4 pages as its rows need. */
    fun timeTable(context: Context, data: TimeTableData): Uri? {
        if (data.rows.isEmpty()) return null
        return buildPdf(context, "time_table_" + data.examName) { pages ->
            val widths = listOf(40f, 110f, 100f, 265f)
            var i = 0
            while (i < data.rows.size) {
                val c = pages.newPage()
                var y = c.collegeHeader(data.collegeName, data.collegeLine, A4_W.toFloat())
                c.centred(data.title.uppercase(), A4_W / 2f, y, textPaint(14f, bold = true))
                y += 18f
                if (data.examName.isNotBlank()) { c.centred(data.examName, A4_W / 2f, y, textPaint(12f, bold = true)); y += 16f }
                if (data.subLine.isNotBlank()) { c.centred(data.subLine, A4_W / 2f, y, textPaint(11f)); y += 16f }
                y += 10f
                val take = ((A4_H - 130f - y) / tableRowHeight(11f)).toInt().coerceAtLeast(1)
                val part = data.rows.subList(i, minOf(data.rows.size, i + take))
                val rows = part.mapIndexed { k, r -> listOf("${i + k + 1}", showDate(r.date), r.weekday, r.label) }
                c.table(40f, y, widths, listOf("Sl", "Date", "Day", "Subject / Paper"), rows, 11f, setOf(3), 1)
                i += part.size
                c.drawText("Principal", A4_W - 50f, A4_H - 70f, textPaint(11f, bold = true, align = Paint.Align.RIGHT))
            }
        }
    }

    // ── ID cards ─────────────────────────────────────────────────────────

    /** One portrait PVC-size card (54 × 85.6 mm) per page; null when there are no cards. */
    fun idCards(context: Context, collegeName: String, collegeAddress: String, cards: List<IdCardData>): Uri? {
        if (cards.isEmpty()) return null
        val w = 153; val h = 243
        return buildPdf(context, "id_cards", w, h) { pages ->
            cards.forEach { d ->
                val c = pages.newPage()
                c.drawRect(0f, 0f, w.toFloat(), 38f, fillPaint(Color.rgb(20, 60, 120)))
                c.centred(collegeName.uppercase(), w / 2f, 15f, textPaint(8f, bold = true, color = Color.WHITE), w - 10f)
                c.centred(collegeAddress, w / 2f, 25f, textPaint(5.5f, color = Color.WHITE), w - 10f)
                c.centred("STUDENT IDENTITY CARD", w / 2f, 34f, textPaint(5.5f, bold = true, color = Color.WHITE))
                c.photoBox(context, d.photoUri, RectF(w / 2f - 26f, 44f, w / 2f + 26f, 110f))
                c.centred(d.studentName.uppercase(), w / 2f, 122f, textPaint(8f, bold = true), w - 10f)
                var y = 136f
                val lp = textPaint(6f, bold = true); val vp = textPaint(6f)
                listOf("Father" to d.fatherName, "Roll No" to d.rollNo, "Stream" to d.streamName, "D.O.B" to showDate(d.dob),
                    "Mobile" to d.mobile).forEach { (k, v) ->
                    c.drawText(k, 8f, y, lp); c.drawText(": " + fit(v, vp, w - 50f), 42f, y, vp); y += 9f
                }
                c.drawText("Address", 8f, y, lp)
                wrap(d.address, vp, w - 50f).take(2).forEach { c.drawText(it, 44f, y, vp); y += 8f }
                c.drawRect(0f, h - 20f, w.toFloat(), h.toFloat(), fillPaint(Color.rgb(20, 60, 120)))
                val session = if (d.startYear.isNotBlank()) "Session ${d.startYear} – ${d.endYear}" else ""
                c.drawText(session, 6f, h - 8f, textPaint(6f, bold = true, color = Color.WHITE))
                c.drawText("Principal", w - 6f, h - 8f, textPaint(6f, bold = true, color = Color.WHITE, align = Paint.Align.RIGHT))
            }
        }
    }

    // ── Merit certificates ───────────────────────────────────────────────

    /** One landscape A4 certificate per entry; null when there are none. */
    fun meritCertificates(context: Context, collegeName: String, collegeAddress: String, certs: List<MeritCert>): Uri? {
        if (certs.isEmpty()) return null
        val w = A4_H.toFloat(); val h = A4_W.toFloat()
        return buildPdf(context, "merit_certificates", A4_H, A4_W) { pages ->
            certs.forEach { m ->
                val c = pages.newPage()
                c.drawRect(18f, 18f, w - 18f, h - 18f, linePaint(4f, Color.rgb(150, 110, 20)))
                c.drawRect(28f, 28f, w - 28f, h - 28f, linePaint(1f, Color.rgb(150, 110, 20)))
                val y = c.collegeHeader(collegeName, collegeAddress, w, 80f, 90f)
                val merit = m.position.isNotBlank()
                c.centred(if (merit) "CERTIFICATE OF MERIT" else "CERTIFICATE OF PARTICIPATION", w / 2, y + 30f,
                    textPaint(28f, bold = true, color = Color.rgb(120, 80, 10)))
                c.centred("This is to certify that", w / 2, y + 80f, textPaint(14f))
                c.centred(m.studentName, w / 2, y + 118f, textPaint(24f, bold = true), w - 200f)
                c.drawLine(w / 2 - 200f, y + 126f, w / 2 + 200f, y + 126f, linePaint(0.6f))
                val text = (if (m.classLine.isNotBlank()) "of ${m.classLine} " else "") +
                    (if (merit) "has secured ${m.position} in ${m.event}" else "has participated in ${m.event}") +
                    (if (m.date.isNotBlank()) " held on ${showDate(m.date)}." else ".")
                c.paragraph(text, 110f, y + 160f, w - 220f, textPaint(14f, align = Paint.Align.CENTER), 22f)
                c.drawText("Date: " + showDate(m.date), 90f, h - 70f, textPaint(12f))
                c.drawText("Principal", w - 90f, h - 70f, textPaint(13f, bold = true, align = Paint.Align.RIGHT))
            }
        }
    }

    // ── Staff notice ─────────────────────────────────────────────────────

    /** A staff notice on A4; [letterPad] draws the college heading, otherwise the top is left for printed paper. */
    fun staffNotice(context: Context, n: StaffNoticePrint, letterPad: Boolean): Uri? {
        val contact = listOf(n.phone.ifBlank { null }?.let { "Phone: $it" }, n.email.ifBlank { null }?.let { "E-mail: $it" })
            .filterNotNull().joinToString("   ")
        return buildPdf(context, "notice_" + n.subject) { pages ->
            var c = pages.newPage()
            var y = if (letterPad) c.collegeHeader(n.college, n.address, A4_W.toFloat(), extra = contact) else 150f
            val m = 60f; val w = A4_W - 2 * m
            c.drawText("Ref. No.: " + n.refNo, m, y, textPaint(11f))
            c.drawText("Date: " + showDate(n.date), A4_W - m, y, textPaint(11f, align = Paint.Align.RIGHT))
            y += 34f
            c.centred("NOTICE", A4_W / 2f, y, textPaint(16f, bold = true))
            y += 28f
            if (n.audience.isNotBlank()) { c.drawText("To: " + n.audience, m, y, textPaint(11.5f)); y += 20f }
            if (n.subject.isNotBlank()) { y = c.paragraph("Subject: " + n.subject, m, y, w, textPaint(11.5f, bold = true)); y += 8f }
            val p = textPaint(11.5f)
            for (line in n.body.split('\n').flatMap { wrap(it, p, w) }) {
                if (y > A4_H - 150f) { c = pages.newPage(); y = 70f }
                c.drawText(line, m, y, p); y += 17f
            }
            y = maxOf(y + 50f, A4_H - 130f).coerceAtMost(A4_H - 60f)
            c.drawText(n.signerName, A4_W - m, y, textPaint(11.5f, bold = true, align = Paint.Align.RIGHT))
            c.drawText(n.signerTitle, A4_W - m, y + 15f, textPaint(11f, align = Paint.Align.RIGHT))
        }
    }

    // ── Tables ───────────────────────────────────────────────────────────

    /** [t] as a table over as many pages as needed, the header repeated on each; null when it has no rows. */
    fun table(context: Context, t: TablePrint, base: String): Uri? {
        if (t.rows.isEmpty()) return null
        val pw = if (t.landscape) A4_H else A4_W; val ph = if (t.landscape) A4_W else A4_H
        val m = 24f
        val total = t.weights.sum().takeIf { it > 0f } ?: 1f
        val widths = t.headers.indices.map { (pw - 2 * m) * t.weights.getOrElse(it) { 1f } / total }
        val size = if (t.headers.size > 14) 7f else 8.5f
        return buildPdf(context, base, pw, ph) { pages ->
            var i = 0
            while (i < t.rows.size) {
                val c = pages.newPage()
                var y = 34f
                c.centred(t.college.uppercase(), pw / 2f, y, textPaint(14f, bold = true), pw - 2 * m); y += 16f
                c.centred(t.title, pw / 2f, y, textPaint(11f, bold = true), pw - 2 * m); y += 14f
                if (t.subtitle.isNotBlank()) { c.centred(t.subtitle, pw / 2f, y, textPaint(9.5f), pw - 2 * m); y += 12f }
                y += 6f
                val take = ((ph - 40f - y) / tableRowHeight(size) - 2).toInt().coerceAtLeast(1)
                val part = t.rows.subList(i, minOf(t.rows.size, i + take))
                c.table(m, y, widths, t.headers, part, size, t.leftCols, 1)
                i += part.size
                c.drawText("Page ${pages.count}", pw - m, ph - 16f, textPaint(8f, align = Paint.Align.RIGHT))
            }
        }
    }

    // ── Report cards ─────────────────────────────────────────────────────

    /** One exam report card per page; null when there are no cards. */
    fun reportCards(context: Context, batch: ReportCardBatch): Uri? {
        if (batch.cards.isEmpty()) return null
        return buildPdf(context, "report_cards_" + batch.examName) { pages ->
            batch.cards.forEach { r ->
                val c = pages.newPage()
                var y = c.collegeHeader(batch.collegeName, batch.collegeAddress, A4_W.toFloat())
                c.centred("REPORT CARD", A4_W / 2f, y, textPaint(15f, bold = true)); y += 17f
                c.centred(batch.examName, A4_W / 2f, y, textPaint(12f, bold = true)); y += 28f
                c.photoBox(context, r.photoUri, RectF(A4_W - 140f, y - 14f, A4_W - 50f, y + 100f))
                y = c.infoLines(listOf("Name" to r.studentName, "Roll No" to r.rollNo, "Class" to r.classStream, "Father's Name" to r.fatherName), 50f, y, 300f)
                y = maxOf(y, y + 40f)
                val rows = r.subjects.map { listOf(it.first, it.second, it.third) } + listOf(listOf("TOTAL", r.total, ""))
                y = c.table(50f, y, listOf(255f, 120f, 120f), listOf("Subject", "Marks Obtained", "Full Marks"), rows, 11f, setOf(0), 1, setOf(rows.size - 1))
                y += 24f
                y = c.infoLines(listOf("Percentage" to r.percent, "Division" to r.division, "Result" to r.result, "Rank" to r.rank), 50f, y, 400f)
                c.drawText("Class Teacher", 60f, A4_H - 80f, textPaint(11f, bold = true))
                c.drawText("Principal", A4_W - 60f, A4_H - 80f, textPaint(11f, bold = true, align = Paint.Align.RIGHT))
            }
        }
    }

    /** Whole-year report cards, one per page, with a column per exam; null when there are no cards. */
    fun yearReportCards(context: Context, collegeName: String, address: String, cards: List<YearReport.Card>): Uri? {
        if (cards.isEmpty()) return null
        return buildPdf(context, "year_report_cards") { pages ->
            cards.forEach { k ->
                val c = pages.newPage()
                var y = c.collegeHeader(collegeName, address, A4_W.toFloat())
                c.centred("ANNUAL PROGRESS REPORT", A4_W / 2f, y, textPaint(15f, bold = true)); y += 17f
                if (k.session.isNotBlank()) { c.centred("Session " + k.session, A4_W / 2f, y, textPaint(11f)); y += 12f }
                y += 16f
                c.photoBox(context, k.photoUri, RectF(A4_W - 130f, y - 14f, A4_W - 45f, y + 90f))
                y = c.infoLines(listOf("Name" to k.name, "Roll No" to k.rollNo, "Class" to k.classStream,
                    "Father's Name" to k.fatherName, "Date of Birth" to showDate(k.dob)), 45f, y, 320f)
                y += 20f
                val examW = ((A4_W - 90f - 150f) / k.exams.size.coerceAtLeast(1)).coerceAtMost(110f)
                val widths = listOf(150f) + k.exams.map { examW }
                val rows = k.subjects.map { (s, cells) -> listOf(s) + cells } +
                    listOf(listOf("Total") + k.totals, listOf("Percentage") + k.percents,
                        listOf("Division") + k.divisions, listOf("Rank") + k.ranks)
                val bold = (k.subjects.size until rows.size).toSet()
                y = c.table(45f, y, widths, listOf("Subject") + k.exams, rows, 9.5f, setOf(0), 2, bold)
                y += 22f
                val att = if (k.workingDays > 0) "${k.presentDays} / ${k.workingDays} days" else "-"
                y = c.infoLines(listOf("Attendance" to att, "Overall percentage" to k.overallPercent, "Remark" to k.remark), 45f, y, A4_W - 90f)
                c.drawText("Class Teacher", 55f, A4_H - 70f, textPaint(11f, bold = true))
                c.drawText("Principal", A4_W - 55f, A4_H - 70f, textPaint(11f, bold = true, align = Paint.Align.RIGHT))
            }
        }
    }

    // ── Admission form ───────────────────────────────────────────────────

    /** The filled admission form: its blocks of label/value rows over as many pages as needed, then the signature lines. */
    fun admissionForm(context: Context, f: AdmissionFormPrint): Uri? {
        if (f.blocks.isEmpty()) return null
        return buildPdf(context, "admission_form_" + f.studentName) { pages -> drawAdmissionForm(pages, f) }
    }

    /** The admission form PDF as a File (for printing); null when it has no blocks or writing fails. */
    internal fun admissionFormFile(context: Context, f: AdmissionFormPrint): java.io.File? {
        if (f.blocks.isEmpty()) return null
        val pages = PdfPages()
        return try {
            drawAdmissionForm(pages, f)
            pages.saveFile(context, "admission_form_" + f.studentName)
        } catch (e: Exception) {
            pages.discard()
            null
        }
    }

    private fun drawAdmissionForm(pages: PdfPages, f: AdmissionFormPrint) {
        val m = 40f; val w = A4_W - 2 * m
        var c = pages.newPage()
        var y = c.collegeHeader(f.collegeName, f.collegeAddress, A4_W.toFloat())
        c.centred(f.title, A4_W / 2f, y, textPaint(13f, bold = true), w); y += 16f
        c.centred(f.studentName, A4_W / 2f, y, textPaint(11f), w); y += 20f
        val lp = textPaint(9.5f, bold = true); val vp = textPaint(9.5f)
        f.blocks.forEach { b ->
            if (y > A4_H - 90f) { c = pages.newPage(); y = 50f }
            c.drawRect(m, y - 11f, m + w, y + 4f, fillPaint(Color.rgb(225, 225, 225)))
            c.drawText(b.title.uppercase(), m + 4f, y, textPaint(10f, bold = true)); y += 18f
            b.rows.forEach { (k, v) ->
                val lines = wrap(v.ifBlank { "-" }, vp, w - 190f)
                if (y + lines.size * 12f > A4_H - 50f) { c = pages.newPage(); y = 50f }
                c.drawText(fit(k, lp, 180f), m + 4f, y, lp)
                lines.forEach { c.drawText(it, m + 190f, y, vp); y += 12f }
                c.drawLine(m, y - 8f, m + w, y - 8f, linePaint(0.3f, Color.LTGRAY))
                y += 2f
            }
            y += 8f
        }
        if (y > A4_H - 90f) { c = pages.newPage(); y = 60f }
        y = maxOf(y + 40f, A4_H - 70f)
        c.drawText("Signature of the Applicant", m, y, textPaint(10f))
        c.drawText("Signature of the Guardian", A4_W / 2f, y, textPaint(10f, align = Paint.Align.CENTER))
        c.drawText("Principal", A4_W - m, y, textPaint(10f, bold = true, align = Paint.Align.RIGHT))
    }

    // ── Shared bits ──────────────────────────────────────────────────────

    /** Label: value lines from [y]; returns the y below them. */
    private fun Canvas.infoLines(items: List<Pair<String, String>>, x: Float, y: Float, width: Float): Float {
        var yy = y
        val lp = textPaint(11f, bold = true); val vp = textPaint(11f)
        items.forEach { (k, v) ->
            drawText(k, x, yy, lp)
            drawText(": " + fit(v, vp, width - 130f), x + 125f, yy, vp)
            yy += 17f
        }
        return yy
    }

    /** An ISO date "2024-06-05" is printed as "05-06-2024"; any other text as it is. */
    internal fun showDate(s: String): String {
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(s.trim()) ?: return s
        return "${m.groupValues[3]}-${m.groupValues[2]}-${m.groupValues[1]}"
    }
}
