package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.account.Account
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryKind

/**
 * Правило категории записи. Чистая функция без состояния.
 */
object CategoryRule {

    /**
     * Режим категории для выбранной пары счетов. Если у перевода не задан один из счетов, категории нет.
     */
    fun modeFor(kind: EntryKind, from: Account?, to: Account?): CategoryMode = when (kind) {
        EntryKind.Expense -> CategoryMode.Expense
        EntryKind.Income -> CategoryMode.Income
        EntryKind.Transfer -> {
            if (from == null || to == null) CategoryMode.None
            else if (from.inBudget && !to.inBudget) CategoryMode.TransferOptional
            else CategoryMode.None
        }
    }

    /** Виды категории, которые допустимы в данном режиме; пусто — поле не показывается. */
    fun allowedKinds(mode: CategoryMode): Set<CategoryKind> = when (mode) {
        // A budget-to-off-budget transfer takes the same kinds as an expense.
        CategoryMode.Expense, CategoryMode.TransferOptional -> setOf(CategoryKind.EXPENSE, CategoryKind.BOTH)
        CategoryMode.Income -> setOf(CategoryKind.INCOME, CategoryKind.BOTH)
        CategoryMode.None -> emptySet()
    }

    /**
     * In None mode the allowed set is empty, so every category is rejected.
     */
    fun allows(mode: CategoryMode, category: Category): Boolean =
        category.kind in allowedKinds(mode)
}
