/*
 * Adapts a per-row content-type lambda into an index-based lookup over a fixed row list.
 */
package app.moneta.feature.accounts.card

private class AccountCardItemContentType(
    private val contentType: (AccountOperationRow) -> Any?,
    private val items: List<AccountOperationRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
