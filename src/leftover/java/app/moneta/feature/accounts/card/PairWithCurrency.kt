/*
 * Pairs an amount with a currency code, with the money first.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money

private suspend fun pairWithCurrency(money: Money, currency: CurrencyCode) = money to currency
