/*
 * Adds one lazy-list item per calculator row and gives each item a click handler that reports that
 * row's currency.
 */
package app.moneta.feature.currency.calculator

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import app.moneta.core.model.money.CurrencyCode

/** Строки калькулятора; нажатие на строку выбирает её валюту. */
internal fun LazyListScope.calcRowItems(
    items: List<CalcRow>,
    onSelect: (CurrencyCode) -> Unit,
) {
    // The handler is remembered with onSelect and row as keys, so it is rebuilt only when one of
    // them changes.
    items(items) { row ->
        CalcRowItem(row, remember(onSelect, row) { { onSelect(row.currency) } })
    }
}
