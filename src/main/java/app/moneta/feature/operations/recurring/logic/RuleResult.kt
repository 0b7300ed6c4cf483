/*
 * Carries a rule check's outcome: a ready RecurringOperationInput, or the EntryError explaining
 * why it was rejected.
 */
package app.moneta.feature.operations.recurring.logic

import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.feature.operations.entry.logic.EntryError

sealed interface RuleResult {
    data class Valid(
        val input: RecurringOperationInput,
    ) : RuleResult

    data class Invalid(
        val error: EntryError,
    ) : RuleResult
}
