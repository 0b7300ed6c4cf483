package app.moneta.core.designsystem.chart

/** Готовый день для тепловой карты: уровень, метка-сумма и признак будущего дня. */
data class HeatDay(
    val day: Int,
    val level: HeatLevel,
    val amountLabel: String?,
    val isFuture: Boolean = false,
)
