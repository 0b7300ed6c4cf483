package app.moneta.sync.client.codec

/**
 * Orders rows with no [deletedAt] first, then by descending [selector].
 */
internal fun <T> aliveFirst(deletedAt: (T) -> Long?, selector: (T) -> Long?): Comparator<T> =
    compareBy<T> { deletedAt(it) != null }.thenByDescending { selector(it) }
