package app.moneta.core.budget

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails

/** Правила бюджета по типу операции: считаем только движения через бюджетные счета. */
class BudgetFlowRules(
    accounts: List<Account>,
    /** Валюта казны: при её совпадении с валютой счёта сумма берётся напрямую, без курса. */
    private val mainCurrency: CurrencyCode?,
    /** Расходные категории (income с ними на бюджетный счёт трактуется как возврат). */
    private val expenseCategories: Set<CategoryId>,
) {
    /**
     * With duplicate ids, associateBy keeps the last account.
     */
    private val accounts: Map<AccountId, Account> =
        accounts.associateBy { it.id }

    /**
     * An id missing from the map counts as non-budget, so a transfer to an unknown account is
     * treated as leaving the budget.
     */
    private fun isBudget(id: AccountId): Boolean =
        accounts[id]?.inBudget == true

    /** Валюта счёта совпадает с валютой казны → сумма без конвертации, иначе null (курс обязателен). */
    private fun mainAmountOf(id: AccountId, amountMinor: Long): Long? {
        val accountCurrency = accounts[id]?.currency
        // The mainCurrency null check stops a null account currency (unknown id) from matching a
        // null main currency.
        return if (mainCurrency != null && accountCurrency == mainCurrency) amountMinor else null
    }

    /**
     * Приход в бюджет:
     *  - Income на бюджетный счёт;
     *  - входящий долг (RECEIVED);
     *  - перевод С НЕ-бюджетного счёта НА бюджетный (пополнение казны).
     * Перевод между бюджетными счетами – не приход.
     * Возврат (income расходной категории) НЕ сворачивается в приход – это [refundOf].
     */
    fun inflowOf(details: OperationDetails): BudgetFlow? = when (details) {
        is OperationDetails.Income ->
            if (isBudget(details.accountId) && details.categoryId !in expenseCategories) {
                // An income with a null category is not in expenseCategories, so it counts as
                // inflow. inflowOf and refundOf never both return a flow for the same income.
                BudgetFlow(details.accountId, details.amountMinor, details.categoryId, null)
            } else null

        is OperationDetails.Debt ->
            if (isBudget(details.accountId) && details.direction == DebtDirection.RECEIVED) {
                BudgetFlow(details.accountId, details.amountMinor, null, null)
            } else null

        is OperationDetails.Transfer ->
            if (!isBudget(details.fromAccountId) && isBudget(details.toAccountId)) {
                // The main-currency amount comes from the source leg. If the non-budget source
                // account is in the main currency, its fromAmountMinor is the exact equivalent
                // with no rate. For example, with main USD, 10000 from a USD account and 9200
                // arriving on a EUR budget account gives amountMinor 9200 and mainAmountMinor
                // 10000.
                BudgetFlow(
                    accountId = details.toAccountId,
                    amountMinor = details.toAmountMinor,
                    categoryId = details.categoryId,
                    mainAmountMinor = mainAmountOf(details.fromAccountId, details.fromAmountMinor),
                )
            } else null

        is OperationDetails.Expense -> null
    }

    /**
     * Возврат: income расходной категории на бюджетный счёт (см. [expenseCategories]).
     * Это не новые деньги, а возмещение уже учтённого расхода, поэтому в приход не входит.
     */
    fun refundOf(details: OperationDetails): BudgetFlow? = when (details) {
        is OperationDetails.Income ->
            if (isBudget(details.accountId) && details.categoryId in expenseCategories) {
                BudgetFlow(details.accountId, details.amountMinor, details.categoryId, null)
            } else null

        else -> null
    }

    /**
     * Уход со счёта в бюджетном смысле:
     *  - Expense с бюджетного счёта;
     *  - исходящий долг (GIVEN);
     *  - перевод С бюджетного счёта НА НЕ-бюджетный (обратное направление – [inflowOf]).
     * Перевод между бюджетными счетами не уходит. Доход/полученный долг/возврат – не уход.
     */
    fun outflowOf(details: OperationDetails): BudgetFlow? = when (details) {
        is OperationDetails.Expense ->
            if (isBudget(details.accountId)) {
                BudgetFlow(details.accountId, details.amountMinor, details.categoryId, null)
            } else null

        is OperationDetails.Debt ->
            if (isBudget(details.accountId) && details.direction == DebtDirection.GIVEN) {
                BudgetFlow(details.accountId, details.amountMinor, details.categoryId, null)
            } else null

        is OperationDetails.Transfer ->
            if (isBudget(details.fromAccountId) && !isBudget(details.toAccountId)) {
                // Mirror of the inflow case: the main amount is read from the receiving non-budget
                // leg, so a rate is needed only when neither leg is in the main currency.
                BudgetFlow(
                    accountId = details.fromAccountId,
                    amountMinor = details.fromAmountMinor,
                    categoryId = details.categoryId,
                    mainAmountMinor = mainAmountOf(details.toAccountId, details.toAmountMinor),
                )
            } else null

        is OperationDetails.Income -> null
    }
}
