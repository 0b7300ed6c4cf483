/*
 * Returns null for any argument, the same as PayeeItemsNullType.
 */
package app.moneta.feature.operations.picker

private object TagItemsNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
