/*
 * Turns a per-row key lambda into an index lookup over the same row list.
 */
package app.moneta.feature.accounts.card

private class AccountCardItemKey(
    private val key: (AccountOperationRow) -> Any,
    private val items: List<AccountOperationRow>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
