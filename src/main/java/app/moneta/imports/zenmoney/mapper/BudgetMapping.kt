package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.MappedAllocation
import app.moneta.imports.zenmoney.model.MappedDetails
import app.moneta.imports.zenmoney.model.SkipReason
import app.moneta.imports.zenmoney.model.StaleAllocation
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import kotlinx.datetime.minusMonth
import kotlinx.datetime.plusMonth

private const val TOTAL_ROW_TAG: String = "00000000-0000-0000-0000-000000000000"

/**
 * Maps `zen_budget` rows into envelope [MappedAllocation]s.
 *
 * A row is a per-month "outcome" (planned spend) for a tag. A row with outcome `0` is still emitted,
 * carrying a skip reason. Income only decides that skip reason. The monthly-total row is skipped.
 *
 * Amounts go into the minor units of [mainCurrency]; rounded ones are counted in [notes].
 */
internal fun mapBudgets(
    diff: ZenmoneyDiff,
    mainCurrency: CurrencyCode?,
    firstOperationDate: LocalDate?,
    categoryZenIds: Set<String>,
    spending: BudgetSpending,
    notes: MappingNotes
): BudgetMappingResult {
    val monthStartDay = budgetMonthStartDay(diff)
    // The first operation's own month, left unshifted; rows whose budget month lies before it are skipped.
    val historyStart = firstOperationDate?.let { YearMonth(it.year, it.month) }
    // Entered outcomes are only collected for a custom cycle start day with a known currency;
    // otherwise no allocation gets an unshiftedAmount and nothing can be stale.
    val enteredByKey = if (monthStartDay != null && mainCurrency != null) {
        enteredByKey(diff, mainCurrency)
    } else {
        emptyMap()
    }
    // What was actually spent per (tag, calendar month) in the same import's operations; only computed
    // for a custom cycle start day.
    val leadInByTagMonth = if (monthStartDay != null && mainCurrency != null) {
        leadInsOf(diff, spending, monthStartDay, mainCurrency)
    } else {
        emptyMap()
    }
    val result = ArrayList<MappedAllocation>()
    for (budget in diff.budget) {
        val zenCategory = budget.tag
        val date = runCatching { LocalDate.parse(budget.date) }.getOrNull()
        val yearMonth = when {
            zenCategory == null -> {
                notes.skip(EntityKind.ALLOCATION, SkipReason.BUDGET_NO_CATEGORY)
                continue
            }
            // The checks run in this order, so a row failing several gets the first matching
            // reason: no tag, then total row, then unparsable date.
            zenCategory == TOTAL_ROW_TAG -> {
                notes.skip(EntityKind.ALLOCATION, SkipReason.BUDGET_TOTAL_ROW)
                continue
            }
            date == null -> {
                notes.skip(EntityKind.ALLOCATION, SkipReason.UNSUPPORTED_SHAPE)
                continue
            }
            else -> YearMonth(date.year, date.month)
        }
        // Checked after the tag and date, so those rows keep their own reason even when no
        // currency is known.
        if (mainCurrency == null) {
            notes.skip(EntityKind.ALLOCATION, SkipReason.UNKNOWN_INSTRUMENT)
            continue
        }
        val outcome = budget.outcome.toMinorOrNull(mainCurrency)
        val income = budget.income.toMinorOrNull(mainCurrency)
        if (outcome == null || income == null) {
            notes.skip(EntityKind.ALLOCATION, SkipReason.INVALID_AMOUNT)
            continue
        }
        // A zero outcome keeps the row but marks why it carries no amount.
        val skipReason = when {
            outcome.minor != 0L -> null
            income.minor != 0L -> SkipReason.BUDGET_INCOME_NOT_MOVED
            else -> SkipReason.BUDGET_ZERO
        }
        // With a custom cycle start day a row belongs to the following budget month.
        val effectiveYearMonth = if (monthStartDay != null) yearMonth.plusMonth() else yearMonth
        // A zero-outcome row keeps its zero reason over the history and category reasons here and
        // below.
        if (historyStart != null && effectiveYearMonth < historyStart) {
            notes.skip(
                EntityKind.ALLOCATION,
                if (skipReason == null) SkipReason.BUDGET_BEFORE_HISTORY else skipReason
            )
            continue
        }
        if (zenCategory !in categoryZenIds) {
            notes.skip(
                EntityKind.ALLOCATION,
                if (skipReason == null) SkipReason.BUDGET_NO_CATEGORY else skipReason
            )
            continue
        }
        // Only emitted non-zero rows count toward rounding.
        if (outcome.rounded && skipReason == null) notes.roundedAmounts++
        // Default cycle: keyed by the row date; custom cycle: by the first day of the shifted month.
        val externalId = if (monthStartDay == null) {
            "$zenCategory|${budget.date}"
        } else {
            "$zenCategory|${effectiveYearMonth.firstDay}"
        }
        // The previous month's spending is carried only for a row with a non-zero outcome.
        val leadIn = if (skipReason != null) null else leadInByTagMonth[zenCategory to effectiveYearMonth.minusMonth()]
        result.add(
            MappedAllocation(
                categoryZenId = zenCategory,
                month = effectiveYearMonth,
                amount = Money(outcome.minor, mainCurrency),
                externalId = externalId,
                zenChanged = Instant.fromEpochSeconds(budget.changed),
                zeroSkipReason = skipReason,
                // Negative spending counts as none.
                leadInSpendMinor = leadIn?.spendMinor?.coerceAtLeast(0L) ?: 0L,
                leadInChanged = leadIn?.changed,
                unshiftedAmount = enteredByKey[externalId]
            )
        )
    }
    // Rows emitted with a skip reason also count as imported here.
    val importedIds = result.map { it.externalId }.toSet()
    // An entered outcome of zero is never stale, nor is a key that some emitted row carries.
    val stale = enteredByKey.mapNotNull { (id, outcome) ->
        if (!outcome.isZero && id !in importedIds) StaleAllocation(id, outcome) else null
    }
    return BudgetMappingResult(result, stale)
}

/** The account's month-cycle start day (ZenMoney `user.monthStartDay`) of the first user without a
 *  parent, or null when it is unset or outside 16..31. */
private fun budgetMonthStartDay(diff: ZenmoneyDiff): Int? {
    // Only the first user without a parent is consulted, and later users are ignored.
    val firstPerson = diff.user.firstOrNull { it.parent == null } ?: return null
    val startDay = firstPerson.monthStartDay ?: return null
    // Only a start day of 16..31 shifts a budget row dated m under the cycle labeled m+1.
    return startDay.takeIf { it in 16..31 }
}

/** The entered outcome per `tag|date` key of every budget row with a category, in [currency]. */
private fun enteredByKey(diff: ZenmoneyDiff, currency: CurrencyCode): Map<String, Money> =
    diff.budget.mapNotNull { b ->
        val tag = b.tag ?: return@mapNotNull null
        if (tag == TOTAL_ROW_TAG) return@mapNotNull null
        // A row whose outcome does not convert is left out, so it can never be stale.
        val minor = b.outcome.toMinorOrNull(currency) ?: return@mapNotNull null
        "$tag|${b.date}" to Money(minor.minor, currency)
    }.toMap()

/**
 * The actual spend per `(tag, calendar month)` of budget accounts in [currency], counting only days on
 * or after [startDay]. A budget row for month m reads the spending of month m-1.
 *
 * Expenses add their amount; incomes into expense categories subtract theirs; a transfer from a budget
 * account to a non-budget account adds the leg that is in [currency]. Each entry also records the
 * latest change of a transaction whose first tag and month it matches.
 */
private fun leadInsOf(
    diff: ZenmoneyDiff,
    spending: BudgetSpending,
    startDay: Int,
    currency: CurrencyCode
): Map<Pair<String, YearMonth>, LeadIn> {
    // Both passes below share this map, so a recency entry may exist with zero spend.
    val leadIns = HashMap<Pair<String, YearMonth>, LeadIn>()

    fun leadInOf(tag: String, day: LocalDate): LeadIn? {
        // Days before the start day are dropped, so each entry covers the tail of its calendar
        // month only.
        if (day.day < startDay) return null
        val key = tag to YearMonth(day.year, day.month)
        return leadIns.getOrPut(key) { LeadIn() }
    }

    fun inBudget(accountId: String): Boolean = accountId in spending.budgetAccountIds

    // An account with no known currency counts as not in the currency.
    fun inCurrency(accountId: String): Boolean =
        spending.accountCurrency[accountId]?.equals(currency) == true

    spending.operations.forEach { op ->
        when (val d = op.details) {
            is MappedDetails.Expense -> d.categoryZenId
                ?.takeIf { inBudget(d.accountZenId) }
                ?.takeIf { inCurrency(d.accountZenId) }
                ?.let { leadInOf(it, op.date) }
                ?.let { it.spendMinor += d.amountMinor }
            is MappedDetails.Income -> d.categoryZenId
                ?.takeIf { it in spending.expenseCategoryZenIds }
                ?.takeIf { inBudget(d.accountZenId) }
                ?.takeIf { inCurrency(d.accountZenId) }
                ?.let { leadInOf(it, op.date) }
                ?.let { it.spendMinor -= d.amountMinor }
            is MappedDetails.Transfer -> d.categoryZenId
                ?.takeIf { inBudget(d.fromAccountZenId) }
                ?.takeIf { !inBudget(d.toAccountZenId) }
                ?.let { tag ->
                    val amount = when {
                        // When both legs are in the currency, the source leg wins. When neither
                        // is, only this operation is skipped.
                        inCurrency(d.fromAccountZenId) -> d.fromAmountMinor
                        inCurrency(d.toAccountZenId) -> d.toAmountMinor
                        else -> return@forEach
                    }
                    leadInOf(tag, op.date)?.let { it.spendMinor += amount }
                }
            is MappedDetails.Debt -> {}
        }
    }
    // Recency: the latest change of a transaction per (first tag, month); it does not affect spending.
    diff.transaction.forEach { t ->
        val tag = t.tag?.firstOrNull() ?: return@forEach
        val day = runCatching { LocalDate.parse(t.date) }.getOrNull() ?: return@forEach
        // Creates the entry when missing, so a month can get a change time without any counted
        // spend.
        val leadIn = leadInOf(tag, day) ?: return@forEach
        val changed = Instant.fromEpochSeconds(t.changed)
        val previous = leadIn.changed
        // Keeps the latest change seen.
        if (previous == null || changed > previous) leadIn.changed = changed
    }
    return leadIns
}
