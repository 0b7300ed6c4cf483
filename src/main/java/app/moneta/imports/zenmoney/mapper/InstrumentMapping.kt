package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.money.CurrencyCode
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff

/**
 * An instrument whose trimmed short title is three uppercase Latin letters maps to that currency code;
 * any other instrument gets no currency.
 */
internal fun ZenmoneyDiff.instrumentCurrencies(): Map<Int, CurrencyCode> =
    instrument.mapNotNull { record ->
        val code = record.shortTitle.trim().takeIf { it.length == 3 && it.all { c -> c in 'A'..'Z' } }
        // For example, " USD" trims to USD and maps. "usd" or "US$" get no entry, so lookups by
        // that instrument id return null.
        if (code == null) null else record.id to CurrencyCode(code)
    }.toMap()

/** The top-level user record names the main (reporting) currency instrument. */
internal fun ZenmoneyDiff.mainCurrency(currencies: Map<Int, CurrencyCode>): CurrencyCode? =
    user.firstOrNull { it.parent == null }?.currency?.let { currencies[it] }
