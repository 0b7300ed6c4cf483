package app.moneta.core.designsystem.chart

/**
 * Готовый к рендеру месяц. [levels] по дням месяца, [leadingBlanks] — пустые ячейки перед первым
 * днём. [futureFromDay] — первый день месяца из будущего, `null` — будущих дней нет.
 */
data class HeatMonth(
    val name: String,
    val levels: List<HeatLevel>,
    val leadingBlanks: Int,
    val futureFromDay: Int? = null,
)
