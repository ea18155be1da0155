/*
 * The printable HTML of the result sheet's rank cards and mark register: one titled table per
 * class + stream page (RegisterBlock), each page starting on a new sheet of paper when printed.
 */
package com.sollelor.juniorcollege.ui.screens.reports

/** The cumulative rank cards of [examName] as one HTML document, a table per class + stream. */
fun rankCardsHtml(examName: String, pages: List<RegisterBlock>): String =
    pagesHtml("Rank Cards — ${esc(examName)}", "Cumulative marks of all exams so far", pages)

/** The mark register pages as one HTML document, a table per class + stream. */
fun markRegisterHtml(pages: List<RegisterBlock>): String =
    pagesHtml("Mark Register", "", pages)

/** An HTML page per register block: heading, optional note, then the header row and the rows. */
private fun pagesHtml(title: String, note: String, pages: List<RegisterBlock>): String = buildString {
    append("<html><head><meta charset=\"utf-8\"><title>").append(title).append("</title><style>")
    append("body{font-family:sans-serif;font-size:12px}table{border-collapse:collapse;width:100%}")
    append("td,th{border:1px solid #444;padding:3px 5px}th{background:#eee}.pg{page-break-after:always}")
    append("</style></head><body>")
    pages.forEach { g ->
        append("<div class=\"pg\"><h2>").append(title).append("</h2><h3>").append(esc(g.label)).append("</h3>")
        if (note.isNotEmpty()) append("<p>").append(note).append("</p>")
        append("<table><tr>")
        g.headers.forEach { append("<th>").append(esc(it)).append("</th>") }
        append("</tr>")
        g.rows.forEach { r ->
            append("<tr>")
            r.forEach { append("<td>").append(esc(it)).append("</td>") }
            append("</tr>")
        }
        append("</table></div>")
    }
    append("</body></html>")
}

/** [s] with the HTML special characters escaped. */
private fun esc(s: String): String =
    s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
