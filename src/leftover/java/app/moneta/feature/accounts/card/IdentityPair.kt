/*
 * Returns the money and currency pair unchanged and ignores the Unit argument.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money

private suspend fun identityPair(pair: Pair<Money, CurrencyCode>, unit: Unit) = pair
