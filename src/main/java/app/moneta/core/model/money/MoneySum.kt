@file:JvmName("MoneyKt")

package app.moneta.core.model.money

/** Sums amounts of a single [currency]; an empty collection yields zero. */
public fun Iterable<Money>.sum(currency: CurrencyCode): Money = fold(Money.zero(currency)) { acc, m -> acc + m }
