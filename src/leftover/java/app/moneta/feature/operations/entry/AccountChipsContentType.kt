/*
 * Returns contentType applied to items[index]; an index outside items throws
 * IndexOutOfBoundsException.
 */
package app.moneta.feature.operations.entry

internal class AccountChipsContentType(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[
        index
    ].let { it ->
        contentType(it)
    }
}
