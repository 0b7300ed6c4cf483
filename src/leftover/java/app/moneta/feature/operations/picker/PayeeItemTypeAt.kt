/*
 * Maps an index to the content type computed for the payee at that position; a null type is passed
 * through unchanged.
 */
package app.moneta.feature.operations.picker

import app.moneta.feature.operations.picker.logic.PayeeItem

private class PayeeItemTypeAt(
    private val contentType: (PayeeItem) -> Any?,
    private val items: List<PayeeItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
