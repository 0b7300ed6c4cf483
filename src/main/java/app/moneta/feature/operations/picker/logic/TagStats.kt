/*
 * Prepares tag entries for a picker: build makes them from tags and operations, and filter narrows
 * that result by a query.
 */
package app.moneta.feature.operations.picker.logic

import app.moneta.core.model.operation.Operation
import app.moneta.core.model.tag.Tag

/** Ярлыки к поиску: популярность по числу операций с ярлыком, без учёта даты/сумм. */
internal object TagStats {

    fun build(tags: List<Tag>, operations: List<Operation>): List<TagItem> {
        // An id repeated within one operation counts each time; operations with tags [1,2] and [1]
        // give tag 1 a count of 2.
        val usage = operations.flatMap { it.tagIds }.groupingBy { it }.eachCount()
        // Sorts alphabetically ignoring case, not by count; archived tags are dropped and unused
        // ones get 0.
        return tags
            .filter { !it.archived }
            .sortedBy { it.name.lowercase() }
            .map { TagItem(id = it.id, name = it.name, count = usage[it.id] ?: 0) }
    }

    fun filter(items: List<TagItem>, query: String): List<TagItem> {
        val q = query.trim()
        // A blank or whitespace-only query keeps the whole list.
        if (q.isEmpty()) return items
        return items.filter { it.name.contains(q, ignoreCase = true) }
    }
}
