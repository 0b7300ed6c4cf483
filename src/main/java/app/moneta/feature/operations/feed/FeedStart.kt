package app.moneta.feature.operations.feed

import app.moneta.core.model.recurring.RecurringOperationId

/**
 * Навигационное состояние ленты. [atTop] — открыть ленту в начале; [sheetOfRule] — правило повтора,
 * лист которого открыть.
 */
data class FeedStart(
    val atTop: Boolean = false,
    val sheetOfRule: RecurringOperationId? = null,
)
