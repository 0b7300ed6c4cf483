package app.moneta.feature.currency.calculator

/**
 * Where the calculator's rate factors come from: the «ЦБ Армении» feed or a bank's FX.
 */
sealed interface CalcRateSource {
    data object Cba : CalcRateSource
    /**
     * Fully qualified because plain Bank here would name this nested class.
     */
    data class Bank(val bank: app.moneta.core.model.rate.Bank) : CalcRateSource
}
