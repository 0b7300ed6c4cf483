/*
 * Holds a loan's interest rate, start date and capitalization flag, plus an optional term and
 * payoff schedule, each given as a count-and-unit pair; no field is validated.
 */
package app.moneta.core.model.account

import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.FixedDecimal
import kotlinx.datetime.LocalDate

data class LoanTerms(
    val interestRatePercent: FixedDecimal,
    val startDate: LocalDate,
    val periodCount: Int?,
    val periodUnit: PeriodUnit?,
    val capitalization: Boolean,
    val payoffStep: Int?,
    val payoffUnit: PeriodUnit?
)
