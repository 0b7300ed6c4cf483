/*
 * Turns the repeating reminders in a diff into recurrence rules. mapReminder is the shared step:
 * it resolves the period unit, parses the dates, classifies the reminder's shape through classify,
 * and builds the rule with ruleOf. mapRecurringCandidates uses it to list previewable candidates
 * and drops failures without recording them here. mapRecurring maps only the selected ids and
 * writes each skip reason and each ignored points set into context.notes. It also derives the
 * tracker start date from the diff's reminder markers.
 */
@file:JvmName("ReminderMappingKt")

package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.imports.zenmoney.dto.ZenReminder
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.MappedRecurring
import app.moneta.imports.zenmoney.model.RecurringCandidate
import app.moneta.imports.zenmoney.model.SkipReason

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus
import kotlin.time.Instant

private const val DAYS_IN_WEEK = 7

/** Marker states (lowercased) treated as "processed" for progress; deleted occurrences count too. */
private val PROCESSED_MARKER_STATES = setOf("processed", "deleted")

private fun isRepeating(reminder: ZenReminder): Boolean {
    // A reminder counts as repeating only if it has an interval and a positive step, so a step of
    // zero or less is treated as one-time.
    return reminder.interval != null && reminder.step > 0
}

/** An unknown interval or an unparsable start date skips the entry (no guessing). */
private fun mapReminder(
    reminder: ZenReminder,
    context: MappingContext,
): ReminderMapping {
    // periodUnitOf yields null for an interval it does not know, which ends the mapping as a skip.
    val unit =
        periodUnitOf(reminder.interval)
            ?: return ReminderMapping.Skipped(SkipReason.UNSUPPORTED_SHAPE)
    val startDate =
        runCatching { LocalDate.parse(reminder.startDate) }.getOrNull()
            ?: return ReminderMapping.Skipped(SkipReason.UNSUPPORTED_SHAPE)
    // An unparsable end date does not skip the entry the way a bad start date does; it becomes
    // null, which leaves the rule open-ended.
    val endDate = reminder.endDate?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    // Both dates are checked before classify runs, so an entry with a bad date is skipped on the
    // date, not on its shape.
    return when (val classification = classify(reminder.shape(), context)) {
        is Classification.Skipped -> {
            ReminderMapping.Skipped(classification.reason)
        }

        is Classification.Mapped -> {
            ReminderMapping.Mapped(ruleOf(reminder, startDate, endDate, unit), classification)
        }
    }
}

/** Dated `points` become weekdays on daily steps that are whole weeks; else left unapplied. */
private fun ruleOf(
    reminder: ZenReminder,
    startDate: LocalDate,
    endDate: LocalDate?,
    unit: PeriodUnit,
): RecurrenceRule {
    val points = reminder.points
    // Example: a DAY step of 14 with points [0, 3] and a Monday start gives {Monday, Thursday} and
    // a WEEK rule with step 2. Points that are all zero carry no weekday information. Any point of
    // 7 or more, or any negative point, fails these checks, so the plain rule is used.
    val weekdays =
        if (
            unit == PeriodUnit.DAY &&
            reminder.step % DAYS_IN_WEEK == 0 &&
            points.any { it != 0 } &&
            points.all { it in 0 until DAYS_IN_WEEK }
        ) {
            // Each point is an offset in days from the start date.
            points.map { startDate.plus(it, DateTimeUnit.DAY).dayOfWeek }.toSet()
        } else {
            emptySet()
        }
    return if (weekdays.isNotEmpty()) {
        RecurrenceRule(
            startDate = startDate,
            endDate = endDate,
            unit = PeriodUnit.WEEK,
            step = reminder.step / DAYS_IN_WEEK,
            weekdays = weekdays,
        )
    } else {
        // The points are dropped here; mapRecurring counts this case through pointsApplied.
        RecurrenceRule(startDate, endDate, unit, reminder.step)
    }
}

/** Whether the dated `points` were honored (zero, or mapped onto weekdays). */
private fun pointsApplied(
    reminder: ZenReminder,
    rule: RecurrenceRule,
): Boolean = reminder.points.all { it == 0 } || rule.weekdays.isNotEmpty()

/**
 * Where a reminder's tracker starts on re-import: the day after its latest `processed` or
 * `deleted` marker, if that day is after [RecurrenceRule.startDate]; null otherwise.
 */
private fun trackFromMarkers(
    reminder: ZenReminder,
    rule: RecurrenceRule,
    diff: ZenmoneyDiff,
): LocalDate? {
    // State is compared lowercased, and a marker with a null state never matches. Markers with
    // missing or unparsable dates are discarded. When no marker is left, the result is null.
    val latestProcessed =
        diff.reminderMarker
            .filter {
                it.reminder == reminder.id &&
                    it.state?.lowercase() in
                    PROCESSED_MARKER_STATES
            }.mapNotNull { marker -> marker.date?.let { runCatching { LocalDate.parse(it) }.getOrNull() } }
            .maxOrNull() ?: return null
    // If the latest marker falls on the day before the start, the next day equals startDate and is
    // not after it, so the result is null.
    return latestProcessed.plus(1, DateTimeUnit.DAY).takeIf { it > rule.startDate }
}

/** Every repeating reminder that maps successfully, in the order received. */
internal fun mapRecurringCandidates(
    diff: ZenmoneyDiff,
    context: MappingContext,
): List<RecurringCandidate> =
    diff.reminder.filter(::isRepeating).mapNotNull { reminder ->
        val mapping = mapReminder(reminder, context)
        // Skipped reminders vanish silently here, and no skip note is written for them.
        if (mapping !is ReminderMapping.Mapped) return@mapNotNull null
        val classified = mapping.classified
        RecurringCandidate(
            zenId = reminder.id,
            kind = classified.kind,
            amount = classified.amount,
            accountName = context.accountTitles.getValue(classified.primaryAccountZenId),
            categoryName = classified.categoryZenId?.let { context.tagTitles[it] },
            payeeName = payeeNameOf(classified.payee, context),
            unit = mapping.rule.unit,
            step = mapping.rule.step,
            weekdays = mapping.rule.weekdays,
            startDate = mapping.rule.startDate,
            alreadyImported = false,
        )
    }

internal fun mapRecurring(
    diff: ZenmoneyDiff,
    selectedReminderIds: Set<String>,
    context: MappingContext,
): RecurringMappingResult {
    val result = mutableListOf<MappedRecurring>()
    // Every reminder ends in exactly one skip note or one result entry. The one-time check runs
    // first, so a non-repeating reminder is reported as one-time even if it was selected.
    for (reminder in diff.reminder) {
        if (!isRepeating(reminder)) {
            context.notes.skip(EntityKind.RECURRING, SkipReason.REMINDER_ONE_TIME)
            continue
        }
        if (reminder.id !in selectedReminderIds) {
            context.notes.skip(EntityKind.RECURRING, SkipReason.REMINDER_NOT_SELECTED)
            continue
        }
        val mapping =
            when (val mapped = mapReminder(reminder, context)) {
                is ReminderMapping.Skipped -> {
                    context.notes.skip(EntityKind.RECURRING, mapped.reason)
                    continue
                }

                is ReminderMapping.Mapped -> mapped
            }

        if (!pointsApplied(reminder, mapping.rule)) {
            // The reminder is still imported; only the counter records that its points were not
            // honored.
            context.notes.ignoredReminderPoints++
        }

        result +=
            MappedRecurring(
                zenId = reminder.id,
                details = mapping.classified.details,
                comment = reminder.comment,
                rule = mapping.rule,
                zenChanged = Instant.fromEpochSeconds(reminder.changed),
                trackFrom = trackFromMarkers(reminder, mapping.rule, diff),
            )
    }
    return RecurringMappingResult(result)
}
