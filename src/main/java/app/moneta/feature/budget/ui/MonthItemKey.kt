package app.moneta.feature.budget.ui

import app.moneta.feature.budget.state.EnvelopeUi

/**
 * Ключ строки по индексу: берёт элемент списка и передаёт его в функцию ключа.
 */
class MonthItemKey(
    private val key: (EnvelopeUi) -> Any,
    private val items: List<EnvelopeUi>,
) : (Int) -> Any {

    /**
     * Keys must be unique, because lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
