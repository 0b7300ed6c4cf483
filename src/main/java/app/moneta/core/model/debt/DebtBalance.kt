/*
 * Holds one currency's debt totals as Long minor-unit amounts, with a nullable start date.
 */
package app.moneta.core.model.debt

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

data class DebtBalance(
    val currency: CurrencyCode,
    val saldoMinor: Long,
    val since: LocalDate?,
    val lentMinor: Long,
    val returnedMinor: Long,
)
