package app.moneta.feature.operations.entry.debt

/** Resolves an item's key by index, as a named top-level lambda. */
internal class ItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int) = key(items[i])
}
