package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationKind
import app.moneta.imports.zenmoney.model.MappedDetails
import app.moneta.imports.zenmoney.model.PayeeRef
import app.moneta.imports.zenmoney.model.SkipReason

/** How one transaction is classified: mapped (with any labels it picked up) or skipped with a reason. */
internal sealed interface Classification {
    /**
     * tagsMovedToLabels defaults to false, so only a caller that sets it marks the transaction as
     * having its tags turned into labels.
     */
    class Mapped(
        val details: MappedDetails,
        val labelZenIds: List<String>,
        val kind: OperationKind,
        val amount: Money,
        val primaryAccountZenId: String,
        val categoryZenId: String?,
        val payee: PayeeRef?,
        val tagsMovedToLabels: Boolean = false,
    ) : Classification

    /**
     * Carries only the reason, with no amount, accounts or labels.
     */
    class Skipped(val reason: SkipReason) : Classification
}
