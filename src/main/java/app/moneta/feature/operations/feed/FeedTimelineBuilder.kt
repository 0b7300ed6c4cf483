package app.moneta.feature.operations.feed

import app.moneta.core.designsystem.format.RuDates
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/**
 * Builds the feed timeline from past day groups, planned one-offs and recurrence occurrences.
 *
 * Pure (no I/O). Future-dated items sit above today (newest → oldest down to tomorrow), with a
 * single [FeedItem.Anchor] placed after the dates beyond tomorrow when any of them hold items.
 * Recurring occurrences dated today or earlier are shown under today's header.
 */
internal object FeedTimelineBuilder {

    fun build(
        days: List<FeedDay>,
        future: List<PlannedOperation>,
        recurring: List<FeedItem.Recurring>,
        today: LocalDate,
        horizon: LocalDate,
    ): FeedTimeline {
        val tomorrow = today.plus(DatePeriod(days = 1))
        val items = mutableListOf<FeedItem>()

        // Recurring dates up to today are left out because they render under today's header.
        // Distinct keeps one header per date, and newest comes first.
        val futureDates = (recurring.map { it.row.date }.filter { it > today } + future.map { it.date })
            .distinct()
            .sortedDescending()

        var anchorIndex = 0
        var plannedCount = 0
        // Only dates after tomorrow go above the anchor and count toward plannedCount.
        for (d in futureDates.filter { it > tomorrow }) {
            plannedCount += addPlannedDay(items, d, today, recurring, future)
        }
        if (plannedCount > 0) {
            // first() is the latest future date and exists whenever the count is positive. When an
            // item lies past horizon, its date is shown instead of horizon.
            val until = maxOf(horizon, futureDates.first())
            // Stays 0 when no anchor is added.
            anchorIndex = items.size
            items += FeedItem.Anchor(
                "Выше — запланированное до ${RuDates.dayMonth(until)}" +
                    " · $plannedCount",
            )
        }
        // Tomorrow sits below the anchor and is not counted in it.
        if (tomorrow in futureDates) addPlannedDay(items, tomorrow, today, recurring, future)

        // --- today: pending rule occurrences first, then facts — header suppressed when empty ---
        val todayPending = recurring.filter { it.row.date <= today }
        val todayFacts = days.find { it.date == today }?.rows ?: emptyList()
        if (todayPending.isNotEmpty() || todayFacts.isNotEmpty()) {
            items += FeedItem.Header(today, RuDates.dayHeader(today, today))
            items += todayPending.filter { it.row.date == today }
            // Overdue occurrences follow today's own, oldest first.
            items += todayPending.filter { it.row.date < today }.sortedBy { it.row.date }
            items += todayFacts.map { FeedItem.Operation(it) }
        }

        // --- past facts: the existing day groups ---
        for (day in days.filter { it.date < today }) {
            items += FeedItem.Header(day.date, day.header)
            items += day.rows.map { FeedItem.Operation(it) }
        }

        return FeedTimeline(items, anchorIndex)
    }

    /**
     * Returns the number of items added, not counting the header.
     */
    private fun addPlannedDay(
        items: MutableList<FeedItem>,
        date: LocalDate,
        today: LocalDate,
        recurring: List<FeedItem.Recurring>,
        future: List<PlannedOperation>,
    ): Int {
        val rec = recurring.filter { it.row.date == date }
        val sch = future.filter { it.date == date }
        val label = if (date == today.plus(DatePeriod(days = 1))) {
            "Завтра, ${RuDates.dayMonth(date)}"
        } else RuDates.dayHeader(date, today)
        items += FeedItem.Header(date, label)
        items += rec
        items += sch.map { FeedItem.Future(it) }
        return rec.size + sch.size
    }
}
