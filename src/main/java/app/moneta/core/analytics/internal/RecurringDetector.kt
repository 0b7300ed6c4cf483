/*
 * Finds repeating expenses among analytics flows and turns each one into a RecurringPattern.
 * detect groups expense flows by category, normalized comment and original currency. For each of
 * the weekly, monthly and yearly specs, it links payments into chains whose gaps and amounts fit,
 * and keeps chains of at least three payments. buildPattern then summarizes each chain: typical
 * amount, price rise, next expected date, annual cost through the converter, and either a link to
 * a matching stored recurring rule or a prefilled rule. Each spec runs independently, so one group
 * can yield patterns for several periods.
 */
package app.moneta.core.analytics.internal

import app.moneta.core.analytics.AnalyticsFlow
import app.moneta.core.analytics.AnalyticsInput
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.report.PriceChange
import app.moneta.core.analytics.report.RecurrencePeriod
import app.moneta.core.analytics.report.RecurringOccurrence
import app.moneta.core.analytics.report.RecurringPattern
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.recurring.RecurringPatternKey

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus

import kotlin.math.abs
import kotlin.math.max

internal object RecurringDetector {

    /**
     * A later amount counts as similar when it lies within 15% of the earlier one; see isSimilar.
     */
    private const val SIMILARITY_PERCENT = 15L
    /**
     * Minimum size of a group and of a chain, and also the window used for the typical amount and
     * for amountVaries.
     */
    private const val MIN_PAYMENTS = 3

    /**
     * A rise below 1% of the previous amount is not reported as a price change.
     */
    private const val PRICE_STEP_PERCENT = 1L

    /**
     * A price change is reported only if it began at most this many days ago, or the spec's
     * activeDays when that is larger.
     */
    private const val PRICE_CHANGE_DAYS = 365L

    fun detect(
        input: AnalyticsInput,
        flows: List<AnalyticsFlow>,
        converter: MainConverter,
    ): List<RecurringPattern> {
        // Only flows that are expenses by both kind and type count. Groups with fewer than three
        // payments can never form a chain, so they are dropped here.
        val groups = flows
            .filter { it.kind == OperationKind.EXPENSE && it.type == FlowType.EXPENSE }
            .groupBy { Triple(it.categoryId, it.comment.normalized(), it.original.currency) }
            .filterValues { it.size >= MIN_PAYMENTS }
        if (groups.isEmpty()) return emptyList()

        // Maps operation id to expense details for the account-currency amount. The delegate is
        // read when passed to buildPattern, so it is built only once a chain qualifies.
        val expenseById by lazy {
            input.operations
                .mapNotNull { op -> (op.details as? OperationDetails.Expense)?.let { op.id to it } }
                .toMap()
        }
        val accountCurrency = input.accounts.associateBy({ it.id }, { it.currency })
        val today = input.today.toEpochDays()

        val patterns = mutableListOf<RecurringPattern>()
        for ((key, group) in groups) {
            // Epoch days and original minor amounts, indexed like group. The chaining below treats
            // a later index as a later or equal date.
            val days = LongArray(group.size) { i -> group[i].date.toEpochDays() }
            val amounts = LongArray(group.size) { i -> group[i].original.amountMinor }
            // Each spec is chained independently, so one group can produce weekly, monthly and
            // yearly patterns.
            for (spec in specs) {
                // prev links each payment to the one before it in its chain, len is the chain length so far
                val prev = IntArray(group.size) { -1 }
                val len = IntArray(group.size)
                // chain ends that can still be extended
                val open = mutableListOf<Int>()
                for (i in group.indices) {
                    var best = -1
                    // Scans open ends newest first and takes the first that fits, removing it so
                    // each payment continues at most one chain. Example, monthly: ends on day 0
                    // and day 20, payment on day 31: the gap of 11 is below minGap and is skipped,
                    // while the gap of 31 fits if the amounts are similar.
                    for (k in open.lastIndex downTo 0) {
                        val idx = open[k]
                        val gap = days[i] - days[idx]
                        // Stops at the first end that is too far back; ends further down the list
                        // are not checked.
                        if (gap > spec.maxGap) break
                        if (gap < spec.minGap) continue
                        if (!isSimilar(amounts[idx], amounts[i])) continue
                        if (!nothingSimilarBetween(days, amounts, idx, i)) continue
                        best = idx
                        open.removeAt(k)
                        break
                    }
                    prev[i] = best
                    len[i] = if (best >= 0) len[best] + 1 else 1
                    // Every payment becomes an open end, either of the chain it extended or of a
                    // new one-payment chain.
                    open += i
                }
                // Extended ends have left open, so each chain is visited once, from its last
                // payment.
                for (end in open) {
                    if (len[end] < MIN_PAYMENTS) continue
                    val chain = buildList {
                        var x = end
                        while (x >= 0) { add(x); x = prev[x] }
                    }.asReversed()
                    // Weekly chains without a comment are dropped when their span holds at least
                    // as many other payments from the group as the chain has.
                    if (spec.period == RecurrencePeriod.WEEK && key.second == null &&
                        isBuriedInGroup(days, chain)
                    ) continue
                    // Example, monthly: a chain last paid 62 days ago is active, while one paid 63
                    // days ago is not.
                    val isActive = today - days[end] <= spec.activeDays
                    patterns += buildPattern(
                        input, key.second, chain.map { group[it] }, spec,
                        isActive, converter, expenseById, accountCurrency,
                    )
                }
            }
        }
        return patterns
    }

    // False when a payment with a similar amount lies strictly between positions i and j.
    private fun nothingSimilarBetween(
        days: LongArray,
        amounts: LongArray,
        i: Int,
        j: Int,
    ): Boolean {
        // Walks back from j and stops at any payment no later than i. Payments on j's day are
        // ignored, and similarity is measured against the amount at i.
        for (x in j - 1 downTo i + 1) {
            if (days[x] <= days[i]) break
            if (days[x] < days[j] && isSimilar(amounts[i], amounts[x])) return false
        }
        return true
    }

    // True when the chain's time span holds at least as many other payments as the chain itself.
    private fun isBuriedInGroup(days: LongArray, chain: List<Int>): Boolean {
        // The range is inclusive and counts the whole group. Example: a chain on days 0, 7 and 14
        // in a group with seven payments on days 0 to 14 gives 7 - 3 = 4 ≥ 3, so it is buried.
        val start = days[chain.first()]
        val end = days[chain.last()]
        val inRange = days.count { it in start..end }
        return inRange - chain.size >= chain.size
    }

    private fun buildPattern(
        input: AnalyticsInput,
        comment: String?,
        payments: List<AnalyticsFlow>,
        spec: Spec,
        isActive: Boolean,
        converter: MainConverter,
        expenseById: Map<OperationId, OperationDetails.Expense>,
        accountCurrency: Map<AccountId, CurrencyCode>,
    ): RecurringPattern {
        val last = payments.last()
        val currency = last.original.currency
        val amounts = payments.map { it.original.amountMinor }
        // median of the last three payments
        val usual = Money(amounts.takeLast(MIN_PAYMENTS).sorted()[1], currency)
        // UNCATEGORIZED becomes null in the pattern, its key and the prefill.
        val categoryId = last.categoryId.takeIf { it != CategoryId.UNCATEGORIZED }

        val period = when (spec.period) {
            RecurrencePeriod.WEEK -> PeriodUnit.WEEK
            RecurrencePeriod.MONTH -> PeriodUnit.MONTH
            RecurrencePeriod.YEAR -> PeriodUnit.YEAR
        }

        // a price change needs two equal payments before the run of latest amounts
        var current = amounts.size - 1
        // current moves back to the first payment of the trailing run of the latest amount.
        // Example: for 500, 500, 500, 550, 550, current stops at 3; amounts 1 and 2 both equal
        // 500, so previous is 500 and the change dates from payment 3.
        val latest = amounts[current]
        while (current > 0 && amounts[current - 1] == latest) current--
        var priceChange: PriceChange? = null
        if (current >= 2 && amounts[current - 2] == amounts[current - 1]) {
            val previous = amounts[current - 1]
            val changedAt = payments[current].date
            val recentChange = input.today.toEpochDays() - changedAt.toEpochDays() <=
                max(PRICE_CHANGE_DAYS, spec.activeDays)
            // Only rises count. For 500 to 550: 50*100 = 5000 ≥ 500*1, and the ratio is 0.1. A
            // drop, or a change older than the limit, leaves priceChange null.
            if (latest > previous && (latest - previous) * 100 >= previous * PRICE_STEP_PERCENT && recentChange) {
                priceChange = PriceChange(
                    previous = Money(previous, currency),
                    current = Money(latest, currency),
                    ratio = (latest - previous).toDouble() / previous,
                    since = changedAt,
                )
            }
        }

        // Uses the amount in the account's currency from the operation's expense details, falling
        // back to the original amount when none is found.
        val lastAccountAmount = expenseById[last.operationId]?.amountMinor
            ?: last.original.amountMinor
        // A rule already linked from the payments wins, taking the latest. Otherwise it takes the
        // first stored expense rule with the same category, the same unit, step 1 and a similar
        // amount.
        val existing = payments.mapNotNull { it.recurringOperationId }.lastOrNull()
            ?: input.recurringOperations.firstOrNull { rec ->
                val d = rec.details as? OperationDetails.Expense ?: return@firstOrNull false
                // Without an explicit original, the rule's amount in its account currency acts as
                // the original, so matchesOriginal can still hold when the currencies agree.
                val recOriginal = d.original ?: accountCurrency[d.accountId]?.let { code ->
                    Money(d.amountMinor, code)
                }
                val matchesOriginal = recOriginal != null &&
                    recOriginal.currency == currency &&
                    isSimilar(usual.amountMinor, recOriginal.amountMinor)
                // Also matches by account: same account, and an account-currency amount within 15%
                // of the rule's reference amount.
                val matchesAccount = d.original == null &&
                    d.accountId == last.accountId &&
                    isSimilar(lastAccountAmount, d.amountMinor)
                (d.categoryId ?: CategoryId.UNCATEGORIZED) == last.categoryId &&
                    rec.rule.unit == period &&
                    rec.rule.step == 1 &&
                    (matchesOriginal || matchesAccount)
            }?.id

        // One period after the last payment; it becomes the start date of the prefilled rule.
        val nextExpected = when (spec.period) {
            RecurrencePeriod.WEEK -> last.date.plus(1, DateTimeUnit.WEEK)
            RecurrencePeriod.MONTH -> last.date.plus(1, DateTimeUnit.MONTH)
            RecurrencePeriod.YEAR -> last.date.plus(1, DateTimeUnit.YEAR)
        }
        // The key joins category, comment, currency and period with '|', using '-' for a missing
        // part, so patterns from one group differ by period.
        return RecurringPattern(
            key = RecurringPatternKey("${categoryId?.value ?: "-"}|${comment ?: "-"}|${currency.value}|${spec.period.name}"),
            categoryId = categoryId,
            comment = last.comment?.trim()?.ifEmpty { null },
            accountId = last.accountId,
            payeeId = last.payeeId,
            period = spec.period,
            typicalAmount = usual,
            lastAmount = Money(amounts.last(), currency),
            typicalDay = when (spec.period) {
                // The ISO day number runs from 1 for Monday to 7 for Sunday.
                RecurrencePeriod.WEEK -> last.date.dayOfWeek.isoDayNumber
                RecurrencePeriod.MONTH -> last.date.day
                RecurrencePeriod.YEAR -> last.date.dayOfYear
            },
            annualCost = converter.convert(usual, input.today)?.let {
                Money(it.amountMinor * spec.perYear, it.currency)
            },
            priceChange = priceChange,
            amountVaries = amounts.takeLast(MIN_PAYMENTS).toSet().size >= MIN_PAYMENTS,
            firstDate = payments.first().date,
            lastDate = last.date,
            occurrences = payments.map {
                RecurringOccurrence(
                    operationId = it.operationId,
                    date = it.date,
                    amount = it.original,
                )
            },
            ruleId = existing,
            isRegular = existing != null,
            prefill = RecurringOperationInput(
                details = OperationDetails.Expense(
                    accountId = last.accountId,
                    amountMinor = lastAccountAmount,
                    categoryId = categoryId,
                    payeeId = last.payeeId,
                ),
                comment = last.comment,
                rule = RecurrenceRule(
                    startDate = nextExpected,
                    endDate = null,
                    unit = period,
                    step = 1,
                ),
            ),
            isActive = isActive,
        )
    }

    /**
     * Measured against a: for a = 1000, b from 850 to 1150 passes. A non-positive a never matches.
     */
    private fun isSimilar(a: Long, b: Long): Boolean =
        a > 0 && abs(b - a) * 100 <= a * SIMILARITY_PERCENT

    /**
     * Blank comments become null, so they group with missing ones.
     */
    private fun String?.normalized(): String? = this?.trim()?.lowercase()?.ifEmpty { null }

    /**
     * Gap bounds are the allowed days between consecutive chain payments. activeDays feeds
     * isActive and the price-change window, and perYear scales annualCost.
     */
    private class Spec(
        val period: RecurrencePeriod,
        val minGap: Long,
        val maxGap: Long,
        val activeDays: Long,
        val perYear: Long,
    )

    /**
     * Every group is chained against each of these in this order.
     */
    private val specs = listOf(
        Spec(RecurrencePeriod.WEEK, minGap = 4, maxGap = 10, activeDays = 14, perYear = 52),
        Spec(RecurrencePeriod.MONTH, minGap = 28, maxGap = 34, activeDays = 62, perYear = 12),
        Spec(RecurrencePeriod.YEAR, minGap = 362, maxGap = 368, activeDays = 730, perYear = 1),
    )
}
