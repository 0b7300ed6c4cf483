package app.moneta.core.database.repository

/**
 * Каноничная сортировка списков справочника: без учёта регистра, со стабильным tie-break по исходному имени.
 */
internal fun <T> List<T>.sortedByName(name: (T) -> String): List<T> =
    sortedWith(compareBy({ name(it).lowercase() }, { name(it) }))
