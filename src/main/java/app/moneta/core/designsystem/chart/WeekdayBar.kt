package app.moneta.core.designsystem.chart

/** One weekday column: its label, its raw value, its formatted amount, and whether it is the maximum. */
data class WeekdayBar(val label: String, val value: Long, val amountText: String, val isMax: Boolean)
