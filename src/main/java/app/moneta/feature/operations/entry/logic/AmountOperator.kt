package app.moneta.feature.operations.entry.logic

/** Операторы сумматора суммы — всегда бинарные и левоассоциативные, приоритета нет. */
enum class AmountOperator(val symbol: Char) {
    Plus('+'),
    /**
     * This is the typographic minus sign, not the ASCII hyphen.
     */
    Minus('−'), // U+2212 MINUS SIGN
}
