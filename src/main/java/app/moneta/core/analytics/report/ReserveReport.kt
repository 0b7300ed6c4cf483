package app.moneta.core.analytics.report

/** The reserve report: months of reserve across time and the account composition. */
data class ReserveReport(
    /** The reserve of the period's last month (at the period end, or today if earlier). */
    val current: ReservePoint,
    /** Change since last month, in months; absent with insufficient data. */
    val changeMonth: Double?,
    /** Change since last year, in months; absent with insufficient data. */
    val changeYear: Double?,
    /** Current and preceding reserve points, in chronological order. */
    val points: List<ReservePoint>,
    /** Accounts outside the budget at the date of [current]. */
    val accounts: List<SavingsAccount>,
)
