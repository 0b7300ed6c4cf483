package app.moneta.feature.operations.feed

/** Лямбда по умолчанию для items: всегда возвращает null. */
private object FeedListDefaultKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy list fall back to index-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
