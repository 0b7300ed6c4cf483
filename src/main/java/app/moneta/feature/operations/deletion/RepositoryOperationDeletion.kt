/*
 * Tracks one undoable deletion at a time and runs repository deletes and restores as coroutines on
 * the given scope. A delete marks its id before its coroutine starts, and undo and settle clear
 * that mark only if it still holds their id. The mutex keeps repository calls from overlapping. A
 * DomainException becomes a user message on the channel.
 */
package app.moneta.feature.operations.deletion

import app.moneta.core.model.common.DomainException
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.repository.OperationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Реализация [OperationDeletion] поверх [OperationRepository].
 * Обращения к репозиторию выполняются по очереди под [mutex].
 */
class RepositoryOperationDeletion(
    private val operations: OperationRepository,
    private val scope: CoroutineScope,
) : OperationDeletion {

    private val mutex = Mutex()

    private val pendingState = MutableStateFlow<OperationId?>(null)
    override val pending: StateFlow<OperationId?> = pendingState

    /** Буферизованный канал сообщений, отдаётся наружу через `receiveAsFlow()`. */
    private val messageChannel = Channel<String>(Channel.BUFFERED)
    override val messages: Flow<String> = messageChannel.receiveAsFlow()

    override fun delete(id: OperationId) {
        // Set before launching, so observers see the mark at once; a later delete replaces the
        // earlier id.
        pendingState.value = id
        scope.launch {
            try {
                mutex.withLock { operations.delete(id) }
            } catch (e: DomainException) {
                // Операция осталась на месте: снимаем отметку и сообщаем об ошибке.
                pendingState.compareAndSet(id, null)
                // Suspends only once the channel's buffer is full.
                messageChannel.send("Не удалось удалить операцию")
            }
        }
    }

    override fun undo(id: OperationId) {
        // With pending B, undo(A) keeps B marked but still restores A.
        pendingState.compareAndSet(id, null)
        scope.launch {
            try {
                mutex.withLock { operations.restore(id) }
            } catch (e: DomainException) {
                messageChannel.send("Не удалось вернуть операцию")
            }
        }
    }

    override fun settle(id: OperationId) {
        // The repository already deleted the operation, so only the mark is cleared.
        pendingState.compareAndSet(id, null)
    }
}
