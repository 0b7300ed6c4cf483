/*
 * Holds the outcome of mapping one reminder: either its recurrence rule together with the shape
 * classification, or the reason it was skipped.
 */
package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.imports.zenmoney.model.SkipReason

/** Reminder→recurring mapping outcome; [Mapped] carries the single [Classification]. */
internal sealed interface ReminderMapping {
    class Mapped(
        val rule: RecurrenceRule,
        val classified: Classification.Mapped,
    ) : ReminderMapping

    class Skipped(
        val reason: SkipReason,
    ) : ReminderMapping
}
