/*
 * Builds a scrollable sheet that explains how the month's free-to-allocate amount is made up,
 * reading only the Ready budget state. It splits free.lines by line subtype into blocks:
 * carried-over leftovers, opening balances, this month's income, last month's overspending, and
 * allocations. Each block except the leftovers gets a group header summed in the main currency,
 * followed by its rows. The sheet closes with the same free.total shown in the header and an
 * explanatory note. futureCaption formats the month labels for the future-allocation row.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.moneta.core.budget.BreakdownLine
import app.moneta.core.designsystem.component.BreakdownHeader
import app.moneta.core.designsystem.component.BreakdownLine
import app.moneta.core.designsystem.component.BreakdownSheet
import app.moneta.core.designsystem.component.BreakdownSum
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.ruPlural
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.Money
import app.moneta.core.model.money.sum
import app.moneta.core.model.operation.OperationKind
import app.moneta.feature.budget.state.BudgetUiState
import kotlinx.datetime.minusMonth

@Composable
fun FreeSheet(state: BudgetUiState.Ready) {
    // When free is null the composable returns before emitting anything, so no sheet appears at
    // all.
    val free = state.free ?: return
    val main = state.mainCurrency
    val names = state.names
    // Used only for the overspending header, because those lines describe envelopes that went
    // negative at the end of the previous month, not the current one.
    val prevMonth = state.month.minusMonth()

    // These leftover rows are drawn one per line with no group header.
    val historyLines = free.lines.filterIsInstance<BreakdownLine.PreviousFreeLine>()
    // Income operations of this month.
    val income = free.lines.filterIsInstance<BreakdownLine.OperationLine>()
    // Envelopes that went negative at the end of the previous month.
    val overspending = free.lines.filterIsInstance<BreakdownLine.OverspendingLine>()
    // Budget-start balances and balances of accounts added later are merged into one group,
    // keeping the order they have in free.lines.
    val openingBalances = free.lines.filter {
        it is BreakdownLine.OpeningBalanceLine || it is BreakdownLine.AccountStartBalanceLine
    }

    // Long breakdown (budget start + earned + spent + allocated + free) ->
    // on a short screen the sheet is scrollable.
    BreakdownSheet(modifier = Modifier.verticalScroll(rememberScrollState())) {
        BreakdownHeader(
            title = "Свободно для распределения · ${RuDates.nominative(state.month)}",
            total = free.total,
        )
        // Leftovers of previous months that were not distributed.
        historyLines.forEach {
            BreakdownLine(
                icon = "history",
                title = "Осталось с ${RuDates.genitive(it.fromMonth)}",
                amount = it.amount,
                caption = "не распределено к концу ${RuDates.genitive(it.fromMonth)}",
            )
        }
        // Budget launch — where this money came from.
        if (openingBalances.isNotEmpty()) {
            // The header total sums each line's amount, not its original money, so
            // foreign-currency originals appear only in the row captions.
            BreakdownGroup(
                "Начальные остатки",
                openingBalances.map { it.amount }.sum(main),
            )
            openingBalances.forEach { line ->
                val caption: String
                val money: Money
                val accountId: AccountId
                // Each branch assigns all three vals exactly once. The else branch throws, which
                // lets Kotlin treat them as definitely assigned after the when.
                when (line) {
                    is BreakdownLine.OpeningBalanceLine -> {
                        accountId = line.accountId
                        money = line.original
                        caption = "на 1 ${RuDates.genitive(state.month)} · старт бюджета"
                    }
                    is BreakdownLine.AccountStartBalanceLine -> {
                        accountId = line.accountId
                        money = line.original
                        caption = "${RuDates.dayMonthShort(line.date)} · новый счёт"
                    }
                    else -> error("Unexpected line $line")
                }
                // A suffix is added only when the original currency differs from main. For
                // example, a foreign-currency account row shows line.amount in the amount column
                // and the original formatted in its own currency after the caption.
                val foreign = if (money.currency != main) " · ${formatAmount(money, AmountSign.Auto)}" else ""
                // When the account id has no entry in names.accounts, the title falls back to a
                // generic account label.
                BreakdownLine(
                    icon = "account_balance_wallet",
                    title = names.accounts[accountId] ?: "Счёт",
                    amount = line.amount,
                    caption = "$caption$foreign",
                )
            }
        }
        if (income.isNotEmpty()) {
            BreakdownGroup("Доходы ${RuDates.genitive(state.month)}", income.map { it.amount }.sum(main))
            income.forEach { line ->
                BreakdownLine(
                    icon = when (line.kind) {
                        // Transfers and debt operations get their own icons, and every other kind
                        // shares the generic payments icon.
                        OperationKind.TRANSFER -> "currency_exchange"
                        OperationKind.DEBT -> "handshake"
                        else -> "payments"
                    },
                    title = line.operationTitle(names, incoming = true),
                    amount = line.amount,
                    caption = line.operationCaption(names),
                    amountColor = MonetaTheme.extendedColors.amountIncome,
                )
            }
        }
        // This block is negative, so its header uses the budgetOver colour instead of the default.
        if (overspending.isNotEmpty()) {
            // Negative block — red group header.
            BreakdownGroup(
                "Перерасход ${RuDates.genitive(prevMonth)}",
                overspending.map { it.amount }.sum(main),
                color = MonetaTheme.extendedColors.budgetOver,
            )
            // When the category id is missing from names.categories, the title falls back to a
            // generic envelope label.
            overspending.forEach { line ->
                BreakdownLine(
                    icon = "error",
                    title = names.categories[line.categoryId]
                        ?: "Конверт",
                    amount = line.amount,
                    caption = "конверт ушёл в минус в конце месяца",
                )
            }
        }
        // Allocations for this month and for future months.
        val allotted = free.lines.filterIsInstance<BreakdownLine.AllocationLine>()
        val future = free.lines.filterIsInstance<BreakdownLine.FutureAllocationsLine>()
        // The group appears if either list has lines. Its header total is thisMoney plus
        // laterMoney, so it covers both rows below it.
        if (allotted.isNotEmpty() || future.isNotEmpty()) {
            val thisMoney = allotted.map { it.amount }.sum(main)
            val laterMoney = future.map { it.amount }.sum(main)
            BreakdownGroup("Распределено вами", thisMoney + laterMoney)
            if (allotted.isNotEmpty()) {
                // All current-month allocations collapse into one row. Its caption is the line
                // count followed by the word form ruPlural picks for that count.
                BreakdownLine(
                    icon = "input",
                    title = "В конверты ${RuDates.genitive(state.month)}",
                    amount = thisMoney,
                    caption = "${allotted.size} " + ruPlural(allotted.size, "конверт", "конверта", "конвертов"),
                )
            }
            // Money set aside for future months.
            if (future.isNotEmpty()) {
                // The caption joins one futureCaption label per future line, comma-separated, in
                // list order.
                BreakdownLine(
                    icon = "event_upcoming",
                    title = "Отложено на будущие месяцы",
                    amount = laterMoney,
                    caption = future.joinToString(", ") { futureCaption(it, state) },
                )
            }
        }
        // Repeats free.total from the header as the closing sum of the breakdown above.
        BreakdownSum(label = "Свободно", amount = free.total)
        InfoPlate(
            text = "Учитываются только счета «в бюджете». Возвраты (доход с категорией расхода) " +
                "идут в конверт своей категории, а не сюда.",
            modifier = Modifier.padding(top = Spacing.space4),
        )
    }
}

/**
 * Returns the month name in nominative case and appends the year only when it differs from the
 * budget month's year. For example, in a budget for December, an allocation for January of the
 * next year shows name and year, while one for a later month of the same year shows just the name.
 */
private fun futureCaption(line: BreakdownLine.FutureAllocationsLine, state: BudgetUiState.Ready): String {
    val label = RuDates.nominative(line.month)
    return if (line.month.year == state.month.year) label else "$label ${line.month.year}"
}
