/*
 * Inserts one operation through the caller's WriteScope, reusing its timestamp and author. When
 * the scope comes from RecordWriter.write, the row, its tag links and the change-log entry share
 * one transaction and are kept or rolled back together.
 */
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
    // Validation comes before every insert, so nothing is written ahead of the check.
    database.validateDetails(input.details, input.tagIds)
    val columns = input.details.toColumns()
    // updated_at is always the action time, while created_at may come from item; deleted_at starts
    // as null.
    database.operationQueries.insert(
        Operation(
            id = key,
            kind = columns.kind,
            date = input.date.toDbDate(),
            outcome_account_id = columns.outcomeAccountId,
            outcome_amount = columns.outcomeAmount,
            income_account_id = columns.incomeAccountId,
            income_amount = columns.incomeAmount,
            category_id = columns.categoryId,
            payee_id = columns.payeeId,
            comment = input.comment,
            recurring_operation_id = item.recurringOperationId?.value?.toString(),
            original_payee = item.originalPayee,
            external_source = item.externalRef?.source?.name,
            external_id = item.externalRef?.id,
            created_at = item.createdAt?.toEpochMilliseconds() ?: now,
            updated_at = now,
            deleted_at = null,
            author_id = authorId,
            original_amount = columns.originalAmount,
            original_currency = columns.originalCurrency,
            conversion_source = columns.conversionSource,
        )
    )
    // One link per tag id under the same key; repeated ids in tagIds are inserted as given.
    for (tagId in input.tagIds) {
        database.operationQueries.insertTag(key, tagId.value.toString())
    }
    // Logged last, with the scope's now as changed_at.
    logChange(EntityType.OPERATION, key, ChangeType.CREATE)
}
