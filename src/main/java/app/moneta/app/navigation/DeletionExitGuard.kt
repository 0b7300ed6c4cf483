package app.moneta.app.navigation

import androidx.lifecycle.ViewModel

import app.moneta.feature.operations.deletion.OperationDeletion

/**
 * Гасит pending-удаление, когда экран-хозяин исчезает из графа навигации:
 * [onCleared] ViewModel, привязанной к этапу back stack'а, вызывается, когда этап покидает граф.
 */
class DeletionExitGuard(
    private val deletion: OperationDeletion,
) : ViewModel() {
    override fun onCleared() {
        // With nothing pending, nothing is settled. Otherwise the pending deletion is settled
        // before the entry's state is dropped.
        deletion.pending.value?.let(deletion::settle)
    }
}
