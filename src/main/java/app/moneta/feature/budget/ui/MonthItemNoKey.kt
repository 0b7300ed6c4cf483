package app.moneta.feature.budget.ui

/**
 * Тип содержимого строки по умолчанию: всегда null.
 */
object MonthItemNoKey : (Any?) -> Nothing? {

    /**
     * Any item, including null, maps to null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
