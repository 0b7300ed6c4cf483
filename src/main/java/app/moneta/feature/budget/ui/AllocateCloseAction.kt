package app.moneta.feature.budget.ui

import kotlinx.coroutines.CoroutineScope

/**
 * Закрытие диалога распределения, запускаемое в корутине.
 */
internal class AllocateCloseAction(
    private val close: () -> Unit,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is ignored; close runs on the caller's thread.
     */
    override suspend fun invoke(scope: CoroutineScope) = close()
}
