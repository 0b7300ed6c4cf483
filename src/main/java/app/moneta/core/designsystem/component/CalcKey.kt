/*
 * Models the calculator keypad's presses as a closed set: one class covers all ten digits, and
 * single objects cover triple zero, comma, backspace, clear, arithmetic and equals.
 */
package app.moneta.core.designsystem.component

/** Ключ калькулятора. */
public sealed interface CalcKey {
    public data class Digit(public val value: Int) : CalcKey {
        init {
            // Construction fails for any value outside 0..9, so each Digit always holds exactly
            // one decimal digit.
            require(value in 0..9) { "Digit must be 0..9: $value" }
        }
    }

    public data object TripleZero : CalcKey

    public data object Comma : CalcKey

    public data object Backspace : CalcKey

    public data object Clear : CalcKey

    /** Четыре операции и «=». */
    public data object Plus : CalcKey

    public data object Minus : CalcKey

    public data object Times : CalcKey

    public data object Divide : CalcKey

    public data object Equals : CalcKey
}
