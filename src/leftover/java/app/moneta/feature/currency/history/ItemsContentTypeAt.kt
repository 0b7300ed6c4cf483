/*
 * Turns a per-rate content-type function into a per-index one over the given list.
 */
package app.moneta.feature.currency.history

import app.moneta.core.model.rate.ExchangeRate

internal fun ItemsContentTypeAt(
    items: List<ExchangeRate>,
    contentType: (ExchangeRate) -> Any?,
): (Int) -> Any? = { index -> contentType(items[index]) }
