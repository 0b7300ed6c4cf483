package app.moneta.core.rates

import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/**
 * Either a [Prefill] ready to hand on, or the missing rate that kept one from being built.
 */
sealed interface PrefillResult {
    /**
     * The built prefill, with no missing rate to report.
     */
    data class Ready(val prefill: Prefill) : PrefillResult

    /** [currency] has no stored rate for [date]. */
    data class MissingRate(val currency: CurrencyCode, val date: LocalDate) : PrefillResult
}
