@file:JvmName("AccountKt")

package app.moneta.core.model.account

/**
 * The default for [Account.countInSavings] by [AccountType]: a LOAN is a debt, not savings,
 * so it defaults off; every other type counts.
 */
fun AccountType.countsInSavingsByDefault(): Boolean = this != AccountType.LOAN
