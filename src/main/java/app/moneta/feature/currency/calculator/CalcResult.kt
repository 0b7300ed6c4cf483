/*
 * Evaluation outcome: a rational value, no input, or division by zero.
 */
package app.moneta.feature.currency.calculator

/** Raw arithmetic outcome. */
sealed interface CalcResult {
    data class Value(val value: Rational) : CalcResult
    data object Empty : CalcResult
    data object DivisionByZero : CalcResult
}
