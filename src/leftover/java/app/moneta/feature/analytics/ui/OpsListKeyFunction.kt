package app.moneta.feature.analytics.ui

/** Функция для элементов списка операций: всегда возвращает null. */
private object OpsListKeyFunction : (Any?) -> Any? {
    /**
     * The item is ignored, so every list element gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
