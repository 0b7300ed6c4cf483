package app.moneta.feature.currency.calculator

/** Операции выражения калькулятора с их символами. */
enum class CalcOperator(val symbol: Char) { Plus('+'), Minus('\u2212'), Times('\u00D7'), Divide('\u00F7') }
