package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.CurrencyCode

/**
 * A resolved Zen account reference.
 *
 * [currency] is the resolved currency of the account.
 */
internal data class ResolvedAccount(
    val id: AccountId,
    val currency: CurrencyCode,
    val deletedLocally: Boolean,
    /** Native currency is pinned — a Zen `instrument` change must not flip it. */
    val currencyLocked: Boolean = false,
)
