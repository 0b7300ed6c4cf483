/*
 * Turns a per-rate key function into an index lookup; an index outside items throws.
 */
package app.moneta.feature.currency.history

import app.moneta.core.model.rate.ExchangeRate

internal fun ItemsKeyAt(
    items: List<ExchangeRate>,
    key: (ExchangeRate) -> Any,
): (Int) -> Any = { index -> key(items[index]) }
