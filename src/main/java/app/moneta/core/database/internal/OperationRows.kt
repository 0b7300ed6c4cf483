package app.moneta.core.database.internal

import app.moneta.core.database.Operation
import app.moneta.core.database.repository.toColumns
import app.moneta.core.database.repository.validateDetails
import app.moneta.core.model.operation.NewOperation

/**
 * Вставляет операцию [item] с ключом [key] внутри [WriteScope.database]: проверяет
 * детали и теги, пишет строку `operation` и её теги, затем логирует создание.
 * `createdAt` берётся из [item], если задан, иначе — время действия.
 */
internal fun WriteScope.insertOperationRow(key: String, item: NewOperation) {
    val input = item.input
    // Validation runs before any row or tag of this operation is inserted.
    validateDetails(database, input.details, input.tagIds)
    val columns = input.details.toColumns()
    database.operationQueries.insert(
        Operation(
            id = key,
            kind = columns.kind,
            date_ = input.date.toDbDate(),
            outcomeAccountId = columns.outcomeAccountId,
            outcomeAmount = columns.outcomeAmount,
            incomeAccountId = columns.incomeAccountId,
            incomeAmount = columns.incomeAmount,
            categoryId = columns.categoryId,
            payeeId = columns.payeeId,
            comment = input.comment,
            recurringOperationId = item.recurringOperationId?.toString(),
            originalPayee = item.originalPayee,
            externalSource = item.externalRef?.source?.name,
            externalId = item.externalRef?.id,
            createdAt = item.createdAt?.toEpochMilliseconds() ?: now,
            updatedAt = now,
            deletedAt = null,
            authorId = authorId,
            originalAmount = columns.originalAmount,
            originalCurrency = columns.originalCurrency,
            conversionSource = columns.conversionSource,
        )
    )
    // Tag rows are written after the operation row with the same key. Each entry of tagIds is
    // inserted as given.
    for (tagId in input.tagIds) {
        database.operationQueries.insertTag(key, tagId.value.toString())
    }
    // Logged with the action's now, even when createdAt came from item.
    logChange(EntityType.OPERATION, key, ChangeType.CREATE)
}
