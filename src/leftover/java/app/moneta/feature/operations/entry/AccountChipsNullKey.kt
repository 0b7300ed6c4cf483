/*
 * Key function that ignores its argument and always returns null.
 */
package app.moneta.feature.operations.entry

internal object AccountChipsNullKey : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = null
}
