package app.moneta.feature.budget.ui

import app.moneta.feature.budget.state.EnvelopeUi

/**
 * Тип содержимого строки по индексу: берёт элемент списка и передаёт его в
 * функцию типа.
 */
class MonthItemContentType(
    private val contentType: (EnvelopeUi) -> Any?,
    private val items: List<EnvelopeUi>,
) : (Int) -> Any? {

    /**
     * An index outside items throws, just as it does in the key lookup.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
