/*
 * Ignores its argument and returns null for every input, including null.
 */
package app.moneta.feature.operations.picker

private object PayeeItemsNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
