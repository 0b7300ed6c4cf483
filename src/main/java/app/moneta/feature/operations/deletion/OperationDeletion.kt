package app.moneta.feature.operations.deletion

import app.moneta.core.model.operation.OperationId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Мягкое удаление операций: [delete] сразу удаляет операцию и отмечает её в
 * [pending], [undo] возвращает операцию, [settle] снимает отметку ожидания.
 */
interface OperationDeletion {

    /** Идентификатор операции, удаление которой ещё можно отменить. */
    val pending: StateFlow<OperationId?>

    /** Сообщения об ошибках для показа пользователю. */
    val messages: Flow<String>

    /** Удалить операцию ([id]) и отметить её как ожидающую undo. */
    fun delete(id: OperationId)

    /** Отменить удаление: операция ([id]) возвращается. */
    fun undo(id: OperationId)

    /** Подтвердить удаление операции ([id]): снять отметку ожидания. */
    fun settle(id: OperationId)
}
