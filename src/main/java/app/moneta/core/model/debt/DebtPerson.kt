package app.moneta.core.model.debt

import app.moneta.core.model.payee.PayeeId
import kotlinx.datetime.LocalDate

/**
 * One person to settle accounts with: the counterparty (a payee) and the balance in
 * each currency where there is debt with them. A settled person is kept with zero
 * balances. One person = one entry across all currencies.
 */
data class DebtPerson(
    val payeeId: PayeeId,
    val name: String,
    /** Per-currency balances of the person, sorted by the currency code. */
    val balances: List<DebtBalance>,
    /** The date of the latest debt operation with the person (used for sorting). */
    val lastDate: LocalDate,
) {
    /** Full repayment: the balance is zero in every currency. */
    val settled: Boolean get() = balances.all { it.saldoMinor == 0L }
}
