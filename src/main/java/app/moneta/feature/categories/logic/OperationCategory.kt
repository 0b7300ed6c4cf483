package app.moneta.feature.categories.logic

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.operation.OperationDetails

/**
 * Идентификатор категории, на которую ссылается операция, для любого вида операции.
 */
fun OperationDetails.categoryId(): CategoryId? = when (this) {
    is OperationDetails.Expense -> categoryId
    is OperationDetails.Income -> categoryId
    is OperationDetails.Transfer -> categoryId
    is OperationDetails.Debt -> categoryId
}
