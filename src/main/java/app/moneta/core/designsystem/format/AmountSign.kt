package app.moneta.core.designsystem.format

/** Как показывать знак у суммы. */
enum class AmountSign { Minus, Plus, None, Auto, Explicit }
