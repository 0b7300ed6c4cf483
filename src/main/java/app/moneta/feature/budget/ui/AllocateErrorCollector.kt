/*
 * Turns each DomainException emitted into a flow into a snackbar message. Errors are shown one
 * after another, because showSnackbar suspends until the message is dismissed.
 */
package app.moneta.feature.budget.ui

import androidx.compose.material3.SnackbarHostState
import app.moneta.core.model.common.DomainException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Сбор ошибок диалога распределения: текст ошибки показывается снэкбаром.
 */
internal class AllocateErrorCollector(
    private val snackbar: SnackbarHostState,
) : FlowCollector<DomainException> {

    override suspend fun emit(e: DomainException) {
        // A null message becomes an empty string, so the text then ends right after the prefix.
        snackbar.showSnackbar("Не получилось: ${e.message.orEmpty()}")
    }
}
