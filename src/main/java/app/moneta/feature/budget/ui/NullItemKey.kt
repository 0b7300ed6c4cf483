/*
 * Key function that returns null for every item, whatever it is.
 */
package app.moneta.feature.budget.ui

public object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
