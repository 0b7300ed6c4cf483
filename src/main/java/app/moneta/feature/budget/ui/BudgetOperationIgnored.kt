package app.moneta.feature.budget.ui

import app.moneta.core.model.operation.OperationId

/**
 * Ничего не делающий обработчик операции.
 */
internal object BudgetOperationIgnored : (OperationId) -> Unit {

    /**
     * The id is discarded, so calling this has no effect.
     */
    override fun invoke(id: OperationId) = Unit
}
