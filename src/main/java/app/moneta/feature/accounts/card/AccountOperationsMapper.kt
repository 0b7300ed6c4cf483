/*
 * Turns domain operations into display rows for one account's card. map groups past operations
 * into day sections, and planned builds the forward-looking block from recurring occurrences and
 * future-dated operations. Both paths share the private rows helper. It resolves accounts and
 * categories from the supplied maps and silently drops any operation whose needed account is
 * missing, and for expenses and income it calls row to add the category avatar and title. planned
 * also pairs each entry with its signed effect on the account from effectOn, sums those into a
 * total in the account's currency, and sorts the entries by date.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.mapping.PlannedLookup
import app.moneta.core.designsystem.mapping.PlannedOccurrenceUi
import app.moneta.core.designsystem.mapping.categoryPath
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.PlannedOccurrence
import app.moneta.feature.accounts.logic.budgetMeaning

import kotlinx.datetime.LocalDate

/**
 * Строки операций карты счёта из `List<Operation>`, сгруппированные по дням.
 *
 * Смысл операции для бюджета (подпись строки) считается через [budgetMeaning].
 */
object AccountOperationsMapper {

    /**
     * groupBy keeps the order in which dates first appear in operations, so day order follows the
     * input list and is not re-sorted here. A day whose every operation was dropped by rows, for
     * instance because all of them reference unknown accounts, is removed rather than shown as an
     * empty header.
     */
    fun map(
        operations: List<Operation>,
        accountId: AccountId,
        accountsById: Map<AccountId, Account>,
        categoriesById: Map<CategoryId, Category>,
        today: LocalDate,
    ): List<AccountHistoryDay> = operations
        .groupBy { it.date }
        .map { (date, dayOps) ->
            AccountHistoryDay(
                header = RuDates.dayHeader(date, today),
                rows = rows(dayOps, accountId, accountsById, categoriesById),
            )
        }
        .filter { it.rows.isNotEmpty() }

    /**
     * Запланированная перспектива карты счёта: регулярные вхождения из [occurrences]
     * плюс операции будущей даты из [operations].
     * `null`, когда перспектива пуста.
     *
     * Итог — сумма эффектов на счёт, посчитанных из `OperationDetails` (`effectOn`).
     */
    fun planned(
        operations: List<Operation>,
        occurrences: List<PlannedOccurrence>,
        account: Account,
        accountsById: Map<AccountId, Account>,
        categoriesById: Map<CategoryId, Category>,
        payeesById: Map<PayeeId, Payee>,
        today: LocalDate,
    ): AccountPlannedBlock? {
        // One lookup is shared by every occurrence, so row and sheet resolve names against the
        // same maps.
        val lookup = PlannedLookup(accountsById, categoriesById, payeesById)
        // Сортировка идёт по [AccountPlannedRow.date]: для будущей операции —
        // её собственная дата, для вхождения — дата вхождения.
        val recurring = occurrences.mapNotNull { occurrence ->
            val row = PlannedOccurrenceUi.row(occurrence, today, lookup, account.id) ?: return@mapNotNull null
            // An occurrence yields an entry only if both its row and its sheet resolve. If either
            // is null, it adds neither a row nor an amount to the total.
            val sheet = PlannedOccurrenceUi.sheet(occurrence, lookup) ?: return@mapNotNull null
            AccountPlannedRow.Recurring(row, sheet) to effectOn(occurrence.rule.details, account.id)
        }
        // Each future operation goes through rows alone, so it is dropped, with no effect on the
        // total, when its account is not in accountsById. A surviving row gets a short-date badge
        // relative to today.
        val futureRows = operations.flatMap { operation ->
            rows(listOf(operation), account.id, accountsById, categoriesById).map { row ->
                AccountPlannedRow.Future(
                    row = row,
                    badge = RuDates.shortDate(operation.date, today),
                    date = operation.date,
                ) to effectOn(operation.details, account.id)
            }
        }
        // Recurring entries come first in this list. Since sortedBy is stable, a recurring row
        // stays ahead of a future one on the same date.
        val entries = recurring + futureRows
        // An empty block is reported as null, so callers can omit the section instead of showing a
        // zero total.
        if (entries.isEmpty()) return null
        // Signed minor units are summed. For example, an expense of 5000 and an incoming transfer
        // of 12000 give 7000, which is then labeled with this account's currency.
        val total = entries.sumOf { it.second }
        return AccountPlannedBlock(
            total = Money(amountMinor = total, currency = account.currency),
            rows = entries.map { it.first }.sortedBy { it.date },
        )
    }

    /** Со знаком − (уходит с карты) / + (приходит) — движение по КАРТЕ, не «учёт». */
    private fun effectOn(details: OperationDetails, accountId: AccountId): Long = when (details) {
        is OperationDetails.Expense -> -details.amountMinor
        is OperationDetails.Income -> details.amountMinor
        is OperationDetails.Transfer -> when {
            // The source side is checked first, so a transfer with this account at both ends
            // counts as outgoing. For example, 10000 sent from this account gives -10000, and a
            // transfer naming neither end gives 0.
            accountId == details.fromAccountId -> -details.fromAmountMinor
            accountId == details.toAccountId -> details.toAmountMinor
            else -> 0L
        }
        is OperationDetails.Debt -> if (details.direction == DebtDirection.GIVEN) {
            -details.amountMinor
        } else {
            // Any direction other than GIVEN counts as money arriving on the account.
            details.amountMinor
        }
    }

    /**
     * Used by map for a day's operations and by planned for one operation at a time. It returns at
     * most one row per operation, in input order. An operation is dropped when the account its
     * amount depends on is not in accountsById.
     */
    private fun rows(
        dayOps: List<Operation>,
        accountId: AccountId,
        accountsById: Map<AccountId, Account>,
        categoriesById: Map<CategoryId, Category>,
    ): List<AccountOperationRow> = dayOps.mapNotNull { operation ->
        val details = operation.details
        // The subtitle is computed for every operation before the branch, including operations
        // that are dropped later.
        val subtitle = budgetMeaning(details, accountsById, categoriesById)
        when (details) {
            is OperationDetails.Expense -> {
                // The amount takes the currency of the operation's own account, looked up here.
                // Without that account there is no currency, so the row is skipped.
                val account = accountsById[details.accountId] ?: return@mapNotNull null
                row(
                    operation = operation,
                    subtitle = subtitle,
                    categoryId = details.categoryId,
                    categoriesById = categoriesById,
                    amount = Money(amountMinor = details.amountMinor, currency = account.currency),
                    kind = AmountKind.Expense,
                )
            }
            is OperationDetails.Income -> {
                val account = accountsById[details.accountId] ?: return@mapNotNull null
                row(
                    operation = operation,
                    subtitle = subtitle,
                    categoryId = details.categoryId,
                    categoriesById = categoriesById,
                    amount = Money(amountMinor = details.amountMinor, currency = account.currency),
                    kind = AmountKind.Income,
                )
            }
            is OperationDetails.Transfer -> {
                // Both ends are looked up so the title can name them, but only the side selected
                // below must exist for the row to survive.
                val from = accountsById[details.fromAccountId]
                val to = accountsById[details.toAccountId]
                // Сумма строки: если перевод уходит с этого счёта — исходная сумма
                // в валюте счёта-источника, иначе — входящая в валюте получателя.
                // Без найденного счёта строки нет.
                val amount = if (accountId == details.fromAccountId) {
                    from?.let {
                        Money(amountMinor = details.fromAmountMinor, currency = it.currency)
                    }
                } else {
                    // Any accountId other than the source lands here and shows the incoming
                    // amount, including an accountId that matches neither end.
                    to?.let {
                        Money(amountMinor = details.toAmountMinor, currency = it.currency)
                    }
                }
                // Заголовок «откуда → куда»; неизвестный счёт показывается как «?».
                AccountOperationRow(
                    id = operation.id,
                    title = "${from?.name ?: "?"} \u2192 ${to?.name ?: "?"}",
                    subtitle = subtitle,
                    avatar = OperationAvatar.Transfer,
                    amount = amount ?: return@mapNotNull null,
                    amountKind = AmountKind.Transfer,
                )
            }
            is OperationDetails.Debt -> {
                // Debt rows use no category. The amount stays unsigned, and direction only picks
                // the kind.
                val account = accountsById[details.accountId] ?: return@mapNotNull null
                AccountOperationRow(
                    id = operation.id,
                    title = "Долг",
                    subtitle = subtitle,
                    avatar = OperationAvatar.Category(
                        icon = "handshake",
                        color = CategoryColor.Graphite,
                    ),
                    amount = Money(amountMinor = details.amountMinor, currency = account.currency),
                    // Отданный долг уходит со счёта (как расход), взятый — приходит (как доход).
                    amountKind = if (details.direction == DebtDirection.GIVEN) {
                        AmountKind.Expense
                    } else {
                        AmountKind.Income
                    },
                )
            }
        }
    }

    /**
     * Builds the row for expenses and income. categoryId may be null or may point to a category
     * absent from categoriesById, and both cases fall back to the same placeholder avatar and
     * title.
     */
    private fun row(
        operation: Operation,
        subtitle: String,
        categoryId: CategoryId?,
        categoriesById: Map<CategoryId, Category>,
        amount: Money,
        kind: AmountKind,
    ): AccountOperationRow {
        val category = categoryId?.let { categoriesById[it] }
        // Без категории — ВИДИМЫЙ графитный «help», не молча разрешённая прозрачность.
        val avatar: OperationAvatar = if (category == null) {
            OperationAvatar.Category(icon = "help", color = CategoryColor.Graphite)
        } else {
            // Icon and color come from categoryVisualOf with the full map, not from the category's
            // own fields alone.
            val visual = categoryVisualOf(category, categoriesById)
            OperationAvatar.Category(
                icon = visual.icon,
                color = visual.color,
            )
        }
        // The title is the category path when the category resolved; otherwise it is the fixed
        // no-category text that goes with the help avatar.
        return AccountOperationRow(
            id = operation.id,
            title = category?.let { categoryPath(it, categoriesById) } ?: "Без категории",
            subtitle = subtitle,
            avatar = avatar,
            amount = amount,
            amountKind = kind,
        )
    }
}
