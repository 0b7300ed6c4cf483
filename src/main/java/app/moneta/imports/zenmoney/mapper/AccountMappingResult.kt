package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.money.CurrencyCode
import app.moneta.imports.zenmoney.model.MappedAccount

internal class AccountMappingResult(
    val accounts: List<MappedAccount>,
    /** Ids of `debt` accounts, which [mapAccounts] excludes. */
    val debtAccountIds: Set<String>,
    /** Resolved currency for every account [mapAccounts] kept. */
    val currencyByAccount: Map<String, CurrencyCode>,
)
