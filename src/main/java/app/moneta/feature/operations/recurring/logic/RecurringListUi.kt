package app.moneta.feature.operations.recurring.logic

/** A presentable recurring-rule list — active rules, then the completed ones. */
data class RecurringListUi(
    val active: List<RecurringRowUi>,
    val finished: List<RecurringRowUi>,
) {
    /**
     * True only when both lists are empty; either alone still shows rows.
     */
    val isEmpty: Boolean get() = active.isEmpty() && finished.isEmpty()
}
