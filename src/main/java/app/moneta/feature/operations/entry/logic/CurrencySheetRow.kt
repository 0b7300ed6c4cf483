package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.money.CurrencyCode

/** Строка списка валют: код, аватар, подпись и признак выбора. */
data class CurrencySheetRow(
    val code: CurrencyCode,
    val avatar: String,
    val caption: String,
    val selected: Boolean,
)
