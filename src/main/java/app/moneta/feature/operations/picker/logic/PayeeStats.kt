package app.moneta.feature.operations.picker.logic

import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId

/**
 * Pure derivation of the payee-picker rows. The category of a payee is
 * inferred from its own historical operations (most recent of the same
 * [OperationKind] with a usable category, else most recent usable of any
 * kind), and payees with no history are listed with no category and zero stats.
 */
object PayeeStats {
    /** Recents shown when the field is empty. */
    const val RECENT_LIMIT = 30

    /** Build every payee with derived stats, recents first. */
    fun build(
        payees: List<Payee>,
        operations: List<Operation>,
        categories: List<Category>,
        kind: OperationKind,
    ): List<PayeeItem> {
        val categoriesById = categories.associateBy { it.id }
        // Any kind other than INCOME, such as a debt or transfer, picks categories as an expense
        // would.
        val wanted = if (kind == OperationKind.INCOME) OperationKind.INCOME else OperationKind.EXPENSE
        val allowedKinds = if (wanted == OperationKind.INCOME) {
            setOf(CategoryKind.INCOME, CategoryKind.BOTH)
        } else {
            setOf(CategoryKind.EXPENSE, CategoryKind.BOTH)
        }
        // Transfers group under a null key, which no payee id looks up. Debts count toward their
        // counterparty.
        val operationsByPayee = operations.groupBy { op ->
            payeeOf(op.details)
        }
        val items = payees.map { payee ->
            val payeeOperations = operationsByPayee[payee.id].orEmpty()
                .sortedWith(newestFirst)
            val category = categoryOf(payeeOperations, wanted, allowedKinds, categoriesById)
            PayeeItem(
                id = payee.id,
                name = payee.name,
                category = category,
                categoryVisual = category?.let { categoryVisualOf(it, categoriesById) },
                count = payeeOperations.size,
                last = payeeOperations.firstOrNull()?.date,
            )
        }
        // Payees with history come first, newest date first. Ties, and every payee without
        // history, are ordered by name, ignoring case.
        return items.sortedWith(
            compareByDescending<PayeeItem> { it.last != null }
                .thenByDescending { it.last }
                .thenBy { it.name.lowercase() },
        )
    }

    /** The visible listing: recents when empty, else case-insensitive match. */
    fun visible(items: List<PayeeItem>, query: String): PayeeListing {
        val needle = query.trim()
        // A whitespace-only query also shows the first RECENT_LIMIT rows in build order.
        if (needle.isEmpty()) return PayeeListing(isSearch = false, items = items.take(RECENT_LIMIT))
        // Search results are not capped and keep the build order.
        return PayeeListing(isSearch = true, items = items.filter { it.name.contains(needle, ignoreCase = true) })
    }

    private fun payeeOf(details: OperationDetails): PayeeId? = when (details) {
        is OperationDetails.Expense -> details.payeeId
        is OperationDetails.Income -> details.payeeId
        is OperationDetails.Debt -> details.counterpartyId
        is OperationDetails.Transfer -> null
    }

    /**
     * Debts and transfers carry no category, so they add to count and last but never supply a
     * category.
     */
    private fun categoryIdOf(details: OperationDetails): CategoryId? = when (details) {
        is OperationDetails.Expense -> details.categoryId
        is OperationDetails.Income -> details.categoryId
        else -> null
    }

    /** The operation's category when it resolves to an active, compatible one. */
    private fun usable(
        categoriesById: Map<CategoryId, Category>,
        allowedKinds: Set<CategoryKind>,
        operation: Operation,
    ): Category? {
        val id = categoryIdOf(operation.details) ?: return null
        val category = categoriesById[id] ?: return null
        // BOTH categories fit either direction. Archived and system categories are never inferred,
        // even when they are the newest.
        if (category.archived || category.isSystem || category.kind !in allowedKinds) return null
        return category
    }

    /** Newest usable same-kind operation's category first, else newest usable of any kind. */
    private fun categoryOf(
        newestFirstOperations: List<Operation>,
        wanted: OperationKind,
        allowedKinds: Set<CategoryKind>,
        categoriesById: Map<CategoryId, Category>,
    ): Category? {
        // The first pass prefers the newest operation of the same kind. Example: in an expense
        // picker, a newest income with a BOTH category loses to an older expense with an EXPENSE
        // category. The second pass still applies allowedKinds.
        newestFirstOperations
            .firstNotNullOfOrNull { op ->
                if (op.details.kind == wanted) usable(categoriesById, allowedKinds, op) else null
            }
            ?.let { return it }
        newestFirstOperations
            .firstNotNullOfOrNull { op -> usable(categoriesById, allowedKinds, op) }
            ?.let { return it }
        return null
    }

    /** Most recent first: operation date, then record creation. */
    private val newestFirst: Comparator<Operation> =
        compareByDescending<Operation> { it.date }.thenByDescending { it.meta.createdAt }
}
