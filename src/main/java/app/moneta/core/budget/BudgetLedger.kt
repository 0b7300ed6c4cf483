package app.moneta.core.budget

import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import kotlinx.datetime.YearMonth

/**
 * Displayed details of the calculated months up to [lastMonth].
 *
 * [month] does not recalculate the [BudgetInput] timeline: it only composes
 * the pre-calculated [ActiveMonthData] and [MonthBucket] of the requested month.
 */
class BudgetLedger internal constructor(
    private val input: BudgetInput,
    val lastMonth: YearMonth,
    private val active: Map<YearMonth, ActiveMonthData>,
    private val buckets: Map<YearMonth, MonthBucket>,
    private val allocations: Map<YearMonth, Map<CategoryId, Long>>,
    private val converter: Converter,
) {
    val startMonth: YearMonth get() = input.startMonth

    val mainCurrency: CurrencyCode get() = input.mainCurrency

    /**
     * Compose displayed details of the [month] from the result of final calculation.
     *
     * Months from `startMonth` on give [BudgetMonth.Active]; earlier months give
     * [BudgetMonth.BeforeStart] reference data. [expected]
     * expresses expected recurring payments of the month in their currencies (as in the input stream,
     * without prior conversion) — the ledger converts them itself.
     *
     * @throws IllegalArgumentException if [month] is after [lastMonth].
     */
    fun month(
        month: YearMonth,
        expected: List<ExpectedRecurring> = emptyList(),
    ): BudgetMonth {
        // Checked before any work, so a month past the range fails with IllegalArgumentException
        // rather than a missing-key error from active.getValue below.
        require(month <= lastMonth) { "Month $month is after the calculated range ending $lastMonth" }

        // An expected payment without a conversion rate only produces a warning, not a line.
        val missingRateWarnings = mutableListOf<BudgetWarning>()
        val expectedByCategory: Map<CategoryId, MutableList<BreakdownLine.ExpectedRecurringLine>> =
            HashMap<CategoryId, MutableList<BreakdownLine.ExpectedRecurringLine>>().apply {
                for (e in expected) {
                    // Each expected payment is converted at its own date, so two payments in one
                    // category may use different rates.
                    val converted = converter.convert(e.amount, e.date)
                    if (converted == null) {
                        missingRateWarnings += BudgetWarning.MissingRateForExpected(
                            e.recurringOperationId,
                            e.date,
                            e.amount.currency,
                        )
                        // A skipped payment adds no line, so it never brings its category into the
                        // displayed envelopes on its own.
                        continue
                    }
                    getOrPut(e.categoryId) { mutableListOf() } += BreakdownLine.ExpectedRecurringLine(
                        recurringOperationId = e.recurringOperationId,
                        date = e.date,
                        original = e.amount,
                        rate = converted.rate,
                        amount = converted.money,
                    )
                }
            }

        if (month < startMonth) {
            // A month without a bucket is shown as empty rather than failing.
            val bucket = buckets[month] ?: MonthBucket()
            val monthAllocations = allocations[month] ?: emptyMap()
            // Only categories with an allocation or activity appear, and Uncategorized is not
            // forced here. Insertion order puts allocated categories first, then activity-only
            // ones.
            val categoriesWithAnyData = buildSet {
                addAll(monthAllocations.keys)
                addAll(bucket.activity.keys)
            }
            val referenceEnvelopes = categoriesWithAnyData.map { categoryId ->
                ReferenceEnvelope(
                    categoryId = categoryId,
                    allocated = Figure.of(
                        mainCurrency,
                        monthAllocations[categoryId]
                            ?.let { listOf(BreakdownLine.AllocationLine(categoryId, month, Money(it, mainCurrency))) }
                            ?: emptyList(),
                    ),
                    activity = Figure.of(
                        mainCurrency,
                        bucket.activity[categoryId] ?: emptyList(),
                    ),
                )
            }
            // Unlike Active, only this month's own bucket warnings are reported, plus the
            // expected-payment ones.
            return BudgetMonth.BeforeStart(
                month = month,
                mainCurrency = mainCurrency,
                startMonth = startMonth,
                envelopes = referenceEnvelopes,
                warnings = bucket.warnings + missingRateWarnings,
            )
        }

        // Relies on active holding every month from startMonth through lastMonth; a gap throws
        // NoSuchElementException.
        val data = active.getValue(month)
        // Insertion order sets display order: Uncategorized first, then listed categories in input
        // order, then any others with data or expected payments.
        val categoriesWithAnyData = buildSet {
            // Uncategorized may be absent from categories but is always displayed.
            add(CategoryId.UNCATEGORIZED)
            // Archived, system and income categories appear only when the month has data or
            // expected payments for them.
            addAll(input.categories.filter { !it.archived && !it.isSystem && it.kind != CategoryKind.INCOME }.map { it.id })
            // Only non-empty data of the month contributes; EnvelopeData.EMPTY carries no information.
            addAll(data.envelopes.filterValues { !it.isEmpty() }.keys)
            addAll(expectedByCategory.keys)
        }
        val envelopes = categoriesWithAnyData.map { categoryId ->
            val ed = data.envelopes[categoryId] ?: EnvelopeData.EMPTY
            Envelope(
                categoryId = categoryId,
                carryover = Figure.of(mainCurrency, ed.carryover),
                allocated = Figure.of(mainCurrency, ed.allocated),
                activity = Figure.of(mainCurrency, ed.activity),
                available = Figure.of(mainCurrency, ed.carryover + ed.allocated + ed.activity),
                expected = Figure.of(mainCurrency, expectedByCategory[categoryId] ?: emptyList()),
            )
        }
        // Months after the requested one contribute only missing-rate warnings for allocations.
        val futureWarnings = buckets.entries.filter { it.key >= startMonth }.sortedBy { it.key }
            .flatMap { (monthKey, bucket) ->
                if (monthKey > month) bucket.warnings.filterIsInstance<BudgetWarning.MissingRateForAllocation>() else bucket.warnings
            }
        // Warnings follow month order from startMonth. They include every warning up to the
        // requested month but only allocation-rate ones after it, then the expected-payment rate
        // warnings.
        return BudgetMonth.Active(
            month = month,
            mainCurrency = mainCurrency,
            startMonth = startMonth,
            free = data.free,
            envelopes = envelopes,
            warnings = futureWarnings + missingRateWarnings,
        )
    }
}
