package app.moneta.feature.operations.entry.logic

/** Сумма какой пары полей в данный момент правит клавиатура. */
enum class AmountSlot { From, To }
