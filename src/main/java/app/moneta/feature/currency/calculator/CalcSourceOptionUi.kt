package app.moneta.feature.currency.calculator

/**
 * One selectable source for the calculator rate-source picker.
 */
data class CalcSourceOptionUi(
    val source: CalcRateSource,
    val name: String,
    val sub: String,
    val checked: Boolean,
)
