/*
 * Ignores its argument and returns null, the same as PayeeItemsNullType and TagItemsNullType.
 */
package app.moneta.feature.operations.picker

private object PickerNullFunction : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
