/*
 * Holds unparsed text for marks, bot and zoo, each with a default max and an absent flag.
 */
package com.sollelor.juniorcollege.ui.screens.reports

data class GridInput(
    val marks: String = "", val max: String = "100", val absent: Boolean = false,
    val bot: String = "", val botMax: String = "50", val botAbsent: Boolean = false,
    val zoo: String = "", val zooMax: String = "50", val zooAbsent: Boolean = false,
    /** Component marks of a paper (theory, practical, viva, project, oral), as typed. */
    val theoryMarks: String = "", val practicalMarks: String = "", val vivaMarks: String = "",
    val projectMarks: String = "", val oralMarks: String = "",
) {
    /**
     * Trims only the three marks strings; max strings and flags stay as entered.
     */
    fun norm() = copy(marks = marks.trim(), bot = bot.trim(), zoo = zoo.trim())
}
