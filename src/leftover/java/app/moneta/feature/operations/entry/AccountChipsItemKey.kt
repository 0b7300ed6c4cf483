/*
 * Produces the lazy-list key for an index by applying key to items[index].
 */
package app.moneta.feature.operations.entry

internal class AccountChipsItemKey(
    val key: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { item ->
        key(item)
    }
}
