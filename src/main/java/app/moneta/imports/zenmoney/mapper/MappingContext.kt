package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.money.CurrencyCode

/**
 * The cross-entity lookups the mapping steps share: instrument currencies, account-keyed maps, the
 * titles of tags and merchants, and the note sink.
 */
internal class MappingContext(
    val currencies: Map<Int, CurrencyCode>,
    val accountCurrency: Map<String, CurrencyCode>,
    val accountTitles: Map<String, String>,
    val budgetAccountIds: Set<String>,
    val debtAccountIds: Set<String>,
    val tagTitles: Map<String, String>,
    val merchantTitles: Map<String, String>,
    val notes: MappingNotes,
)
