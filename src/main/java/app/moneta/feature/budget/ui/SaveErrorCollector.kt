/*
 * Handles save failures from a flow of DomainException. Each failure clears the shared saving flag
 * and then shows the message in a snackbar.
 */
package app.moneta.feature.budget.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import app.moneta.core.model.common.DomainException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Сбор ошибок сохранения: снимает флаг сохранения и показывает текст
 * ошибки снэкбаром.
 */
internal class SaveErrorCollector(
    private val snackbar: SnackbarHostState,
    private val saving: MutableState<Boolean>,
) : FlowCollector<DomainException> {

    override suspend fun emit(e: DomainException) {
        // The flag is reset first because showSnackbar suspends until the message is gone.
        // Resetting it afterwards would leave saving true while the snackbar is on screen.
        saving.value = false
        // A null message becomes an empty string.
        snackbar.showSnackbar("Не получилось: ${e.message.orEmpty()}")
    }
}
