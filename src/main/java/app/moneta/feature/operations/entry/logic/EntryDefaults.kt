package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails

/**
 * Умные умолчания для формы записи — детерминированный алгоритм.
 * Всё выводится из существующих счетов, категорий и истории операций:
 *  - **счёт** — активный счёт, по которому была последняя операция (основной счёт операции);
 *  - **категория** — наиболее часто используемая в пределах разрешённых `[CategoryKind]` режима;
 *  - **перевод, куда** — частый получатель по истории переводов с исходного счёта.
 */
object EntryDefaults {

    /**
     * Счёт по умолчанию: активный (не архивный) счёт, содержащий операцию с самым поздним
     * `createdAt`. Если такой не нашёлся — первый по имени активный, включаемый в бюджет,
     * иначе первый по имени активный.
     */
    fun defaultAccount(accounts: List<Account>, operations: List<Operation>): Account? {
        val active = accounts.filterNot { it.archived }
        // When several operations share the latest createdAt, maxByOrNull keeps the first of them
        // in list order.
        val lastOp = operations.maxByOrNull { it.meta.createdAt }
        val lastAccount = lastOp?.details?.primaryAccountId()
        // If the last operation's account is now archived, it is absent from active and the
        // name-based fallbacks apply. With no operations at all, lastAccount is null and the same
        // fallbacks apply.
        return active.firstOrNull { lastAccount != null && it.id == lastAccount }
            ?: active.filter { it.inBudget }.sortedBy { it.name.lowercase() }.firstOrNull()
            ?: active.sortedBy { it.name.lowercase() }.firstOrNull()
    }

    /**
     * Счета в порядке выбора: сначала часто используемые (по истории операций), затем все
     * прочие по имени. Архивные исключаются, кроме указанных в [keep].
     */
    fun orderedAccounts(
        accounts: List<Account>,
        operations: List<Operation>,
        keep: Set<AccountId>,
    ): List<Account> {
        // A transfer counts once for each side, so one transfer from A to B adds 1 to both A and
        // B.
        val usage = operations
            .flatMap { it.details.accountIds() }
            .groupingBy { it }
            .eachCount()
        // Equal usage counts fall back to case-insensitive name order.
        return accounts
            .filter { !it.archived || it.id in keep }
            .sortedWith(compareByDescending<Account> { usage[it.id] ?: 0 }.thenBy { it.name.lowercase() })
    }

    /**
     * Категории для списка: только не системные и не архивные, из [allowedKinds],
     * сортировка по частоте использования (убыв.), затем по имени.
     */
    fun rankCategories(
        categories: List<Category>,
        operations: List<Operation>,
        allowedKinds: Set<CategoryKind>,
    ): List<Category> {
        // Debt operations have no category and are skipped. Filtered-out categories are still
        // counted but never ranked.
        val usage = operations.mapNotNull { it.details.categoryId() }.groupingBy { it }.eachCount()
        return categories
            .filter { !it.isSystem && !it.archived && it.kind in allowedKinds }
            .sortedWith(compareByDescending<Category> { usage[it.id] ?: 0 }.thenBy { it.name.lowercase() })
    }

    /**
     * Категория по умолчанию для [mode] — самая частая в пределах разрешённых видов, либо
     * `null`. Для режимов `TransferOptional`/`None` категория не предвыбирается.
     */
    fun defaultCategory(
        categories: List<Category>,
        operations: List<Operation>,
        mode: CategoryMode,
    ): CategoryId? = when (mode) {
        CategoryMode.Expense, CategoryMode.Income ->
            rankCategories(categories, operations, CategoryRule.allowedKinds(mode)).firstOrNull()?.id
        CategoryMode.TransferOptional, CategoryMode.None -> null
    }

    /** Вторая (получательная) сторона перевода: частый получатель переводов с [from] по истории,
     *  иначе первый по имени активный счёт ≠ [from]. */
    fun defaultTransferTarget(
        from: Account,
        accounts: List<Account>,
        operations: List<Operation>,
    ): Account? {
        val others = accounts.filterNot { it.archived }.filterNot { it.id == from.id }
        val counterpart = operations
            .mapNotNull { it.details as? OperationDetails.Transfer }
            .filter { it.fromAccountId == from.id }
            .groupingBy { it.toAccountId }
            .eachCount()
        // With no transfers from this account, every count is 0 and the first active account by
        // lowercase name wins. The result is null when no other active account exists.
        return others.sortedWith(compareByDescending<Account> { counterpart[it.id] ?: 0 }.thenBy { it.name.lowercase() })
            .firstOrNull()
    }

    /**
     * A transfer is attributed to its source account, so the default account follows where money
     * last left from.
     */
    private fun OperationDetails.primaryAccountId(): AccountId = when (this) {
        is OperationDetails.Expense -> accountId
        is OperationDetails.Income -> accountId
        is OperationDetails.Transfer -> fromAccountId
        is OperationDetails.Debt -> accountId
    }

    private fun OperationDetails.accountIds(): List<AccountId> = when (this) {
        is OperationDetails.Expense -> listOf(accountId)
        is OperationDetails.Income -> listOf(accountId)
        is OperationDetails.Transfer -> listOf(fromAccountId, toAccountId)
        is OperationDetails.Debt -> listOf(accountId)
    }

    private fun OperationDetails.categoryId(): CategoryId? = when (this) {
        is OperationDetails.Expense -> categoryId
        is OperationDetails.Income -> categoryId
        is OperationDetails.Transfer -> categoryId
        is OperationDetails.Debt -> null
    }
}
