/*
 * Turns a per-payee key function into an index-based one by applying key to items[index]; an
 * out-of-range index throws.
 */
package app.moneta.feature.operations.picker

import app.moneta.feature.operations.picker.logic.PayeeItem

private class PayeeItemKeyAt(
    private val key: (PayeeItem) -> Any,
    private val items: List<PayeeItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
