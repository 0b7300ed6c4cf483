/*
 * Shows the main-currency picker as an OptionSheet with a fixed title and hint.
 */
package app.moneta.feature.backup.ui

import androidx.compose.runtime.Composable
import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.backup.ui.format.currencyLabel

/**
 * The main-currency picker, shown as an option sheet listing the given currencies.
 */
@Composable
fun MainCurrencySheet(
    options: List<CurrencyCode>,
    onSelect: (CurrencyCode) -> Unit,
    onDismiss: () -> Unit
) {
    // Each option pairs a code with its currencyLabel. Because selected is null, no option is
    // marked as current.
    OptionSheet(
        title = "Основная валюта",
        hint = "В ней считаются конверты, «Свободные» и итоги. Выбирается один раз",
        options = options.map { it to currencyLabel(it) },
        selected = null,
        onSelect = onSelect,
        onDismiss = onDismiss
    )
}
