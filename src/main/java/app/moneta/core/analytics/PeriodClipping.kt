@file:JvmName("PeriodClipKt")

package app.moneta.core.analytics

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus

/**
 * Example: period Mar 1–31, today Mar 10 gives through Mar 10, 10 elapsed of 31 total, partial.
 * Both day counts include both ends.
 */
internal fun AnalyticsPeriod.clip(today: LocalDate): PeriodClip {
    val through = minOf(to, today)
    // A future period still gets a through date, but its elapsedDays is forced to 0.
    val future = from > today
    return PeriodClip(
        period = this,
        through = through,
        isPartial = to > today,
        isFuture = future,
        elapsedDays = if (future) 0 else (from.daysUntil(through) + 1),
        totalDays = (from.daysUntil(to) + 1),
    )
}

/**
 * The base period rolled back to the clipped duration: `[from, from + elapsed - 1]`,
 * capped at the base period end.
 */
internal fun baseThrough(base: AnalyticsPeriod, clip: PeriodClip): LocalDate =
    if (!clip.isPartial) base.to
    else minOf(base.to, base.from.plus(clip.elapsedDays - 1, DateTimeUnit.DAY))
