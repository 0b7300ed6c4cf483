package app.moneta.core.designsystem.component

/** Какое из двух полей сейчас редактируется. */
private enum class DateField { From, To }
