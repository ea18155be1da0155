/*
 * Suggests a batch id and an academic-year id for a join, working only on the lists the caller
 * passes in. batchFor takes the June-based academic year of the join from academicStart, subtracts
 * the stage that yearsInto reads from the class name, and matches the result against years found
 * in batch names.
 */
package com.sollelor.juniorcollege.util

import com.sollelor.juniorcollege.data.local.entity.AcademicYearEntity
import com.sollelor.juniorcollege.data.local.entity.BatchEntity
import com.sollelor.juniorcollege.data.local.entity.ClassEntity
import java.time.LocalDate

/**
 * Suggests a student's batch and academic year from the class they join and the
 * date they join it. A batch is named for the year its cohort started, so the
 * number of years the target class is into the course is subtracted from the
 * academic year of joining.
 */
object BatchRule {

    /** The calendar year in which the academic year of [iso] ("yyyy-MM…") starts.
     *  The academic year turns in June; today's date is used when [iso] has none. */
    fun academicStart(iso: String?): Int {
        // Only the leading year and month are read; a null, blank or non-matching string falls
        // back to today.
        val (y, m) = Regex("^(\\d{4})-(\\d{2})").find(iso.orEmpty())
            ?.let { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
            ?: (LocalDate.now().let { it.year to it.monthValue })
        // "2026-03-10" gives 2025 because March is before June; "2026-07-01" gives 2026.
        return if (m >= 6) y else y - 1
    }

    /** How many years into the course a class is: 0 = first year, 1 = second.
     *  Read from the class name; 0 when the name carries no stage. Semester N is
     *  year (N-1)/2. */
    fun yearsInto(className: String?): Int {
        val t = className.orEmpty()
        // The patterns are tried in order and the first hit wins, so a semester number outranks an
        // ordinal word; "Semester 3" gives (3-1)/2 = 1.
        Regex("""\bsem(?:ester)?\s*[-.]?\s*(\d+)""", RegexOption.IGNORE_CASE)
            .find(t)?.let { return maxOf(0, (it.groupValues[1].toInt() - 1) / 2) }
        Regex("""\b(first|second|third|fourth|fifth)\b""", RegexOption.IGNORE_CASE)
            .find(t)?.let {
                // "Second Year" gives index 1. Roman numerals below use the same positions, so "II
                // Year" also gives 1.
                return listOf("first", "second", "third", "fourth", "fifth")
                    .indexOf(it.groupValues[1].lowercase())
            }
        Regex("""\b(\d)\s*(?:st|nd|rd|th)\b""", RegexOption.IGNORE_CASE)
            .find(t)?.let { return maxOf(0, it.groupValues[1].toInt() - 1) }
        Regex("""\b(i{1,3}|iv|v)\s*(?:yr|year)\b""", RegexOption.IGNORE_CASE)
            .find(t)?.let {
                return listOf("i", "ii", "iii", "iv", "v")
                    .indexOf(it.groupValues[1].lowercase())
            }
        return 0
    }

    /** The batch for a student joining [classId] on [joinedIso], or null when no
     *  batch carries the cohort's starting year. */
    fun batchFor(
        classes: List<ClassEntity>,
        batches: List<BatchEntity>,
        classId: Long?,
        joinedIso: String?,
    ): Long? {
        val base = academicStart(joinedIso)
        // Step back by the years the target class is already into the course.
        val into = yearsInto(classes.firstOrNull { it.id == classId }?.name)
        // Joining a second-year class in July 2026 gives 2026 - 1 = 2025, which picks "BATCH2025".
        // An unknown or null classId counts as first year.
        val start = base - into
        // Only the first year in each name is compared, so "PCA_2020_2025" matches 2020. The first
        // matching batch in list order wins.
        return batches.firstOrNull { b ->
            // A batch name carries its starting year loosely ("BATCH2022", "PCA_2020_2025"),
            // so match the year itself, but never one inside a longer digit run ("Batch92025").
            Regex("""(?:^|\D)((?:19|20)\d\d)(?!\d)""").find(b.name)
                ?.groupValues?.get(1)?.toIntOrNull() == start
        }?.id
    }

    /** The academic year whose label starts with the starting year of the joined day
     *  ("2026-27" for a June 2026 join), or null when there is no such year. */
    fun academicYearFor(years: List<AcademicYearEntity>, joinedIso: String?): Long? {
        val start = academicStart(joinedIso).toString()
        // Labels are trimmed before the prefix test, and the first match in list order wins.
        return years.firstOrNull { it.label.trim().startsWith(start) }?.id
    }

}
