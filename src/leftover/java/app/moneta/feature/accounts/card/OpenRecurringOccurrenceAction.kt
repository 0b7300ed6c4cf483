/*
 * Passes the key of a Recurring planned row to onOpenOccurrence; any other row kind throws
 * ClassCastException when called.
 */
package app.moneta.feature.accounts.card

internal class OpenRecurringOccurrenceAction(
    private val onOpenOccurrence: (String) -> Unit,
    private val item: AccountPlannedRow,
) : () -> Unit {
    override fun invoke() {
        onOpenOccurrence((item as AccountPlannedRow.Recurring).key)
    }
}
