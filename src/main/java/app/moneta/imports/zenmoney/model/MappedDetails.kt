/*
 * Holds the details of an imported record in one of four sealed shapes, each keyed by string
 * account ids with amounts as Long minor units, so a `when` over them must cover every case.
 */
package app.moneta.imports.zenmoney.model

import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection

sealed interface MappedDetails {
    data class Expense(
        val accountZenId: String,
        val amountMinor: Long,
        val categoryZenId: String?,
        val payee: PayeeRef?,
        val original: Money? = null,
    ) : MappedDetails

    data class Income(
        val accountZenId: String,
        val amountMinor: Long,
        val categoryZenId: String?,
        val payee: PayeeRef?,
        val original: Money? = null,
    ) : MappedDetails

    /**
     * Each side keeps its own amount, so the two amounts need not be equal.
     */
    data class Transfer(
        val fromAccountZenId: String,
        val fromAmountMinor: Long,
        val toAccountZenId: String,
        val toAmountMinor: Long,
        val categoryZenId: String?,
    ) : MappedDetails

    /**
     * Unlike Expense and Income, the counterparty cannot be null, and no category is kept.
     */
    data class Debt(
        val accountZenId: String,
        val amountMinor: Long,
        val direction: DebtDirection,
        val counterparty: PayeeRef,
    ) : MappedDetails
}
