package app.moneta.core.rates

import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRateType
import kotlinx.datetime.LocalDate

/**
 * Metadata of the second leg computed by [AmountPrefill.prefill]: the amount and what produced it.
 */
public data class Prefill(
    /** The suggested amount. */
    val amount: Money,
    /** Where the conversion came from. */
    val source: ConversionSource,
    /** The bank whose rate was taken; null when no bank rate was used. */
    val bank: Bank?,
    /** The bank rate type; null when no bank rate was used. */
    val bankRateType: BankRateType?,
    /** Date of the rate used for the conversion. */
    val rateDate: LocalDate,
    /** Whether the Visa markup was applied. */
    val visaMarkup: Boolean,
)
