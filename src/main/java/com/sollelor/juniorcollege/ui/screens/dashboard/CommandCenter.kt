/*
 * The shape of the dashboard's "command center": a report of today's pending office work, made of
 * items at four levels of urgency, each with a count, a title, detail lines and the screen that
 * deals with it.
 */
package com.sollelor.juniorcollege.ui.screens.dashboard

/** Today's pending office work (built by [CommandCenterBuilder]). */
object CommandCenter {

    /** Urgency, most urgent first; items sort by this order. */
    enum class Level { RED, ORANGE, YELLOW, INFO }

    /**
     * One thing to deal with: [count] cases of [title], one [details] line per case (may be
     * empty), and the route that handles them ([targetRoute], null when handled on the dashboard).
     */
    data class Item(
        val level: Level,
        val count: Int,
        val title: String,
        val details: List<String>,
        val targetRoute: String?,
    )

    /** The report for [college] on [dateText]; [holiday] names the day off, null on a working day. */
    data class Report(
        val college: String,
        val dateText: String,
        val holiday: String?,
        val items: List<Item>,
    )
}
