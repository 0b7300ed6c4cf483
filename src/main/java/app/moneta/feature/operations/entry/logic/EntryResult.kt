/*
 * Holds the outcome of turning an entry draft into input: a ready operation input, or an error.
 */
package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.operation.OperationInput

sealed interface EntryResult {
    data class Valid(val input: OperationInput) : EntryResult
    data class Invalid(val error: EntryError) : EntryResult
}
