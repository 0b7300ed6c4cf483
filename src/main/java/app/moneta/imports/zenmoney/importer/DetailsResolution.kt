package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.operation.OperationDetails
import app.moneta.imports.zenmoney.model.SkipReason

/**
 * Result of resolving an imported operation's [OperationDetails].
 */
sealed interface DetailsResolution {
    /** Details resolved; [categoryDeletedLocally] flags that the referenced category was deleted locally. */
    data class Resolved(
        val details: OperationDetails,
        val categoryDeletedLocally: Boolean,
    ) : DetailsResolution

    /** Details do not resolve — the operation is skipped with [reason]. */
    data class Skipped(
        val reason: SkipReason,
    ) : DetailsResolution
}
