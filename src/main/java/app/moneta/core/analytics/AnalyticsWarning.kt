package app.moneta.core.analytics

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.OperationId

import kotlinx.datetime.LocalDate

/** Problems found while computing analytics. */
sealed interface AnalyticsWarning {
    /**
     * Both kinds carry the currency that lacked a rate, so it can be read without matching the
     * subtype.
     */
    val currency: CurrencyCode

    /** The operation's [currency] has no known rate for its [date]. */
    data class MissingRate(val operationId: OperationId, val date: LocalDate, override val currency: CurrencyCode) : AnalyticsWarning

    /** An account balance in [currency] has no known rate for [date]. */
    data class MissingBalanceRate(val accountId: AccountId, val date: LocalDate, override val currency: CurrencyCode) : AnalyticsWarning
}
