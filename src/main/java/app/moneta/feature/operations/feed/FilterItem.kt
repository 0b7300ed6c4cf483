package app.moneta.feature.operations.feed

/** One entry in a filter dropdown. */
data class FilterItem<T : Any>(val value: T, val label: String, val indented: Boolean = false)
