package app.moneta.feature.operations.entry.debt

/** Resolves an item's content type by index, as a named top-level lambda. */
internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items, the same way ItemKeyAt does.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
