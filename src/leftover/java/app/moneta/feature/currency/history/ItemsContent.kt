/*
 * Builds a lazy-list item lambda that draws each indexed rate as a HistoryRow; its callback writes
 * that rate's date string into the shared edit state.
 */
package app.moneta.feature.currency.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.moneta.core.model.rate.ExchangeRate

/**
 * The callback is remembered per delegate and rate, so it is rebuilt only when either changes; an
 * index outside items throws.
 */
internal fun ItemsContent(
    items: List<ExchangeRate>,
    state: CurrencyHistoryState,
    editDateIsoDelegate: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val rate = items[index]
    val today = state.today
    HistoryRow(rate, today, remember(editDateIsoDelegate, rate) {
        { -> editDateIsoDelegate.value = rate.date.toString() }
    })
}
