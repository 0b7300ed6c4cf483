/*
 * Models the keys a keypad can emit: digits carry a value, and the other keys are single objects.
 */
package app.moneta.core.designsystem.component

public sealed interface KeypadKey {
  public data class Digit(
    public val value: Int,
  ) : KeypadKey {
    init {
      // Digit(10) throws IllegalArgumentException at construction.
      require(value in 0..9) { "Digit must be 0..9: $value" }
    }
  }

  public data object TripleZero : KeypadKey

  public data object Backspace : KeypadKey

  public data object Comma : KeypadKey

  public data object Minus : KeypadKey

  public data object Plus : KeypadKey
}
