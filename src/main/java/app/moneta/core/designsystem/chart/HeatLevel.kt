package app.moneta.core.designsystem.chart

/** Уровень насыщенности ячейки тепловой карты. */
enum class HeatLevel { NONE, L1, L2, L3, L4, MAX }
