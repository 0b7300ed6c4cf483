package app.moneta.feature.operations.entry.debt

/** A null item key as a named top-level lambda. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every item lets the lazy list fall back to its default position-based
     * keys.
     */
    override fun invoke(item: Any?): Nothing? = null
}
