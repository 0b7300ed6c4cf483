/*
 * Tests AnalyticsService end to end on a TestBook built with analyticsModule, with today fixed at
 * 15 March 2025. The book is filled first. The test then waits for a Ready state from observeBook
 * and calls pace, categories, compare, capital and recurring on that one book. The expected
 * amounts are hand sums in AMD minor units. Hiding a pattern shows up only in a newly awaited
 * Ready state. The global Koin context is stopped after each test so the next TestBook can start
 * its own.
 */
package app.moneta.core.analytics

import app.moneta.core.analytics.di.analyticsModule
import app.moneta.core.analytics.report.AccountPart
import app.moneta.core.analytics.report.DeltaHint
import app.moneta.core.analytics.report.PaceStatus
import app.moneta.core.analytics.report.PriceChange
import app.moneta.core.analytics.report.capital
import app.moneta.core.analytics.report.categories
import app.moneta.core.analytics.report.compare
import app.moneta.core.analytics.report.pace
import app.moneta.core.analytics.report.recurring
import app.moneta.core.budget.TestBook
import app.moneta.core.model.budget.AllocationChange
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.repository.BudgetRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val amd = CurrencyCode("AMD")
    private fun amd(minor: Long) = Money(minor, amd)

    @After fun stop() { stopKoin() }

    /**
     * AnalyticsService's book over the real repositories, today 15 March: pace against February,
     * category shares with refunds and subcategories rolled up, comparison, capital with a foreign
     * and a rate-less account, and a detected subscription with its price rise, hidden on request.
     */
    @Test fun reportsOnASmallBook() = runBlocking {
        // Today, the 15th, sets the cutoff for the month-to-date and same-day-of-base-month
        // figures below.
        val book = TestBook(LocalDate(2025, 3, 15), analyticsModule)
        val mar = YearMonth(2025, 3)
        book.settings("AMD", YearMonth(2025, 2))
        book.rate(LocalDate(2024, 1, 1), "USD", "400")
        val since = LocalDate(2024, 10, 1)
        val card = book.account("Card", "AMD", true, 1_000_000, since)
        val deposit = book.account("Deposit", "USD", false, 10_000, since)
        val euros = book.account("Euros", "EUR", false, 5_000, since)
        val food = book.category("Food")
        val cafe = book.category("Cafe", parent = food)
        val subs = book.category("Subscriptions")
        val gifts = book.category("Gifts")
        // Four monthly Netflix charges whose price goes from 5_000 to 5_500 in February; they form
        // the single recurring pattern.
        listOf(LocalDate(2024, 12, 5) to 5_000L, LocalDate(2025, 1, 5) to 5_000L, LocalDate(2025, 2, 5) to 5_500L, LocalDate(2025, 3, 5) to 5_500L)
            .forEach { (date, amount) -> book.expense(date, card, amount, subs, "Netflix") }
        book.expense(LocalDate(2025, 2, 10), card, 200_000, food)
        book.income(LocalDate(2025, 3, 1), card, 500_000, book.category("Salary", CategoryKind.INCOME))
        book.expense(LocalDate(2025, 3, 3), card, 60_000, food)
        book.expense(LocalDate(2025, 3, 8), card, 20_000, cafe)
        // Income booked to an expense category is a refund, so it lowers Food by 10_000.
        book.income(LocalDate(2025, 3, 10), card, 10_000, food)
        book.expense(LocalDate(2025, 3, 12), card, 60_000, gifts)
        book.koin.get<BudgetRepository>().setAllocations(listOf(AllocationChange(food, mar, amd(300_000)), AllocationChange(subs, mar, amd(5_000))))

        val service = book.koin.get<AnalyticsService>()
        val analytics = (service.observeBook().first { it is AnalyticsState.Ready } as AnalyticsState.Ready).book
        val period = AnalyticsPeriod.Month(mar)

        // Pace: 135.50 spent by the 15th against 2055.00 by 15 February; envelopes against their allocations
        val pace = analytics.pace(period)
        // 15 of March's 31 days have passed.
        assertEquals(15.0 / 31, pace.elapsedRatio, 1e-9)
        // 5_500 + 60_000 + 20_000 − 10_000 + 60_000 = 135_500; the salary income does not count as
        // spending.
        assertEquals(amd(135_500), pace.spent)
        // February through the 15th: 5_500 Netflix + 200_000 Food.
        assertEquals(amd(205_500), pace.baseThroughDay)
        assertEquals(amd(-70_000), pace.delta?.diff)
        // Envelopes do not roll up subcategories: Food is 60_000 − 10_000 = 50_000 against
        // 300_000, Cafe's 20_000 has no allocation, and Subscriptions' 5_500 runs past its 5_000.
        assertEquals(
            mapOf(food to (amd(50_000) to PaceStatus.SLOWER), subs to (amd(5_500) to PaceStatus.FASTER), cafe to (amd(20_000) to PaceStatus.NO_ALLOCATION)),
            pace.envelopes.filter { it.categoryId in setOf(food, subs, cafe) }.associate { it.categoryId to (it.spent to it.status) },
        )
        assertTrue(pace.envelopes.single { it.categoryId == subs }.isWarning)

        // Categories: Food = 600.00 + Cafe 200.00 − 100.00 refund, against February's first 15 days
        val categories = analytics.categories(period)
        assertEquals(amd(135_500), categories.total)
        // Rows are sorted by amount, and here Food does roll in Cafe: 60_000 + 20_000 − 10_000 =
        // 70_000.
        assertEquals(listOf(food to 70_000L, gifts to 60_000L, subs to 5_500L), categories.rows.map { it.categoryId to it.amount.amountMinor })
        assertEquals(2, categories.rows[0].operationCount)
        // 70_000 − February's 200_000 Food spending by the 15th = −130_000.
        assertEquals(amd(-130_000), categories.rows[0].delta?.diff)

        // Compare: Gifts is new, Food fell; Subscriptions did not move past the threshold
        val compare = analytics.compare(period)
        assertEquals(listOf(gifts to DeltaHint.NewCategory), compare.increased.map { it.categoryId to it.hint })
        assertEquals(listOf(food), compare.decreased.map { it.categoryId })

        // Capital at month ends (10 USD deposit at 400); the EUR box has no rate and is only a warning
        val capital = analytics.capital(period, months = 3)
        // Month-end totals for January to March, each with the deposit at 4_000_000. The card goes
        // from 990_000 to 784_500 (−5_500 −200_000) and then to 1_149_000 (+500_000 +10_000 −5_500
        // −60_000 −20_000 −60_000).
        assertEquals(listOf(4_990_000L, 4_784_500L, 5_149_000L), capital.points.map { it.total.amountMinor })
        // 5_149_000 − 4_995_000, the end-of-December total with the card at 995_000; the change is
        // measured from before the window's first point.
        assertEquals(amd(154_000), capital.changeOverWindow)
        // 5_149_000 − 4_784_500, the February month-end total.
        assertEquals(amd(364_500), capital.changeSinceMonthStart)
        // 10_000 USD minor at a rate of 400 = 4_000_000 AMD minor; the deposit is off budget, so
        // it is listed separately.
        assertEquals(listOf(AccountPart(deposit, Money(10_000, CurrencyCode("USD")), amd(4_000_000))), capital.composition.offBudget)
        assertEquals(amd(1_149_000), capital.composition.budgetAccounts.amount)
        assertTrue(capital.warnings.isNotEmpty() && capital.warnings.all { it is AnalyticsWarning.MissingBalanceRate && it.accountId == euros })

        // Recurring: the monthly subscription, its usual amount, yearly cost and price rise
        val pattern = analytics.recurring().patterns.single()
        assertEquals(subs, pattern.categoryId)
        // The annual cost is the typical amount times twelve: 5_500 × 12 = 66_000.
        assertEquals(listOf(amd(5_500), amd(66_000)), listOf(pattern.typicalAmount, pattern.annualCost))
        // (5_500 − 5_000) / 5_000 = 0.1, dated at the first charge with the new price.
        assertEquals(PriceChange(amd(5_000), amd(5_500), 0.1, LocalDate(2025, 2, 5)), pattern.priceChange)
        assertEquals(4, pattern.occurrences.size)
        service.hidePattern(pattern.key)
        // The book read earlier is a snapshot, so a fresh Ready state is awaited to see the
        // pattern move into hidden.
        val hidden = (service.observeBook().first { it is AnalyticsState.Ready } as AnalyticsState.Ready).book.recurring()
        assertEquals(listOf(0, 1), listOf(hidden.patterns.size, hidden.hidden.size))
    }
}
