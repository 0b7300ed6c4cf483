package app.moneta.core.designsystem.component

/** Какое из двух полей сейчас редактируется. */
internal enum class DateField { From, To }
