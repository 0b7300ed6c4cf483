package app.moneta.feature.operations.picker.logic

/** Правило CTA «Создать …» в строке поиска. */
object CreateRule {
    /**
     * Показывать CTA, если запрос после trim непуст и не совпадает (case-insensitive) ни с одним
     * существующим именем — иначе был бы дубль.
     */
    fun canCreate(query: String, names: List<String>): Boolean {
        // Trimming first makes " food " a duplicate of "Food", and blank input never offers
        // creation.
        val q = query.trim()
        if (q.isEmpty()) return false
        return names.none { it.equals(q, ignoreCase = true) }
    }
}
