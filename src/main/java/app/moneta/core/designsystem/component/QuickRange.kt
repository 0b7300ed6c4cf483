package app.moneta.core.designsystem.component

/** Quick period option with its display label. */
enum class QuickRange(val label: String) {
    /**
     * The label is display text; quickRange maps each option to its dates.
     */
    Last30Days("Последние 30 дней"),
    Last90Days("90 дней"),
    YearToDate("С начала года"),
    Last12Months("12 месяцев"),
}
