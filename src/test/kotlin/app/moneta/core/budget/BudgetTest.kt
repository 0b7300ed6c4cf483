/*
 * Runs BudgetService on a TestBook built with budgetModule through one scenario, with today fixed
 * at 15 March 2025. It reads the unconfigured state, then adds settings, rates, accounts,
 * operations, recurring rules and allocations. It then checks the February and March snapshots and
 * the expected income. Each month is read by waiting for the first Ready snapshot from
 * observeMonth, and amounts are AMD minor units. The global Koin context is stopped after each
 * test.
 */
package app.moneta.core.budget

import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.core.model.recurring.RecurringOperationInput
import app.moneta.core.model.repository.RecurringOperationRepository
import app.moneta.feature.budget.di.budgetModule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BudgetTest {
    private val amd = CurrencyCode("AMD")

    @After fun stop() { stopKoin() }

    /**
     * BudgetService over the real repositories: opening balances converted at the start, free money
     * carried over, allocations and overspending, envelope carryover/available, rates by date,
     * a missing rate as a warning, expected income and expected recurring payments.
     */
    @Test fun monthFreeMoneyEnvelopesAndExpectedIncome() = runBlocking {
        val book = TestBook(LocalDate(2025, 3, 15), budgetModule)
        val service = book.koin.get<BudgetService>()
        val feb = YearMonth(2025, 2)
        val mar = YearMonth(2025, 3)
        // With nothing set up, the service reports NotConfigured rather than an empty month.
        assertEquals(BudgetSnapshot.NotConfigured(true, true), service.observeMonth(mar).first())

        book.settings("AMD", feb)
        book.rate(LocalDate(2025, 1, 1), "USD", "400")
        // March operations convert at 390, while balances from January use 400.
        book.rate(LocalDate(2025, 3, 1), "USD", "390")
        val card = book.account("Card", "AMD", true, 500_000, LocalDate(2025, 1, 1))
        val cash = book.account("Cash", "USD", true, 10_000, LocalDate(2025, 1, 1))
        // The account opens on 2 March and there is no EUR rate, which produces the March warning
        // below.
        val euro = book.account("Euro", "EUR", true, 10_000, LocalDate(2025, 3, 2))
        val food = book.category("Food")
        val fun_ = book.category("Fun")
        val salary = book.category("Salary", CategoryKind.INCOME)
        // Before the start: lowers the card's opening balance to 4000.00
        book.expense(LocalDate(2025, 1, 20), card, 100_000, null)
        book.expense(LocalDate(2025, 2, 10), card, 200_000, food)
        // In February, Food spends 200_000 of its 300_000, leaving 100_000 to carry. Fun spends
        // 80_000 against 50_000, an overspend of 30_000.
        book.expense(LocalDate(2025, 2, 12), card, 80_000, fun_)
        book.income(LocalDate(2025, 3, 1), card, 1_000_000, salary)
        // 200 USD minor at the March rate of 390 = 78_000 AMD, the only Food activity in March.
        book.expense(LocalDate(2025, 3, 5), cash, 200, food)
        // After today: expected, not yet in the budget
        book.income(LocalDate(2025, 3, 20), card, 300_000, salary)
        val rules = book.koin.get<RecurringOperationRepository>()
        // The income rule's 10 March occurrence is due by today but is not an operation yet, so it
        // counts only as expected income.
        rules.create(RecurringOperationInput(OperationDetails.Income(card, 200_000, salary, null), null, RecurrenceRule(LocalDate(2025, 3, 10), null, PeriodUnit.MONTH, 1)))
        // The rule's 28 March occurrence becomes Fun's expected payment for March.
        rules.create(RecurringOperationInput(OperationDetails.Expense(card, 20_000, fun_, null), null, RecurrenceRule(LocalDate(2025, 3, 28), null, PeriodUnit.MONTH, 1)))
        service.setAllocated(food, feb, Money(300_000, amd))
        service.setAllocated(fun_, feb, Money(50_000, amd))
        service.setAllocated(food, mar, Money(100_000, amd))
        // Envelopes are in the main currency, and the months before the start are closed
        assertThrows(DomainException.InvalidInput::class.java) { runBlocking { service.setAllocated(food, mar, Money(100, CurrencyCode("USD"))) } }
        assertThrows(DomainException.InvalidInput::class.java) { runBlocking { service.setAllocated(food, YearMonth(2025, 1), Money(100, amd)) } }

        // February: openings 4000.00 + 10 USD × 400, less 3500.00 allocated (and March's 1000.00 shown ahead)
        val february = (service.observeMonth(feb).first { it is BudgetSnapshot.Ready } as BudgetSnapshot.Ready).month as BudgetMonth.Active
        // 400_000 card + 10_000 × 400 = 4_000_000 cash, so 4_400_000 − 350_000 February
        // allocations − 100_000 for March = 3_950_000.
        assertEquals(Money(3_950_000, amd), february.free.total)
        // 50_000 allocated − 80_000 spent.
        assertEquals(Money(-30_000, amd), february.envelopes.first { it.categoryId == fun_ }.available.total)

        val ready = service.observeMonth(mar).first { it is BudgetSnapshot.Ready } as BudgetSnapshot.Ready
        val march = ready.month as BudgetMonth.Active
        // 40500.00 carried + 10000.00 salary − 300.00 Fun overspent − 1000.00 allocated
        assertEquals(Money(4_920_000, amd), march.free.total)
        // Fun's February overspending is taken from March's free money as its own line.
        assertTrue(BreakdownLine.OverspendingLine(fun_, feb, Money(-30_000, amd)) in march.free.lines)
        val foodEnvelope = march.envelopes.first { it.categoryId == food }
        assertEquals(
            listOf(100_000L, 100_000L, -78_000L, 122_000L),
            listOf(foodEnvelope.carryover, foodEnvelope.allocated, foodEnvelope.activity, foodEnvelope.available).map { it.total.amountMinor },
        )
        // 2 USD at the March rate
        assertEquals(FixedDecimal.parse("390"), (foodEnvelope.activity.lines.single() as BreakdownLine.OperationLine).rate)
        val funEnvelope = march.envelopes.first { it.categoryId == fun_ }
        // Fun starts March at 0 because its overspend went to free money, so the 20_000 expected
        // payment is more than it has.
        assertEquals(listOf(0L, 20_000L), listOf(funEnvelope.available.total.amountMinor, funEnvelope.expected.total.amountMinor))
        assertTrue(funEnvelope.expectedExceedsAvailable)
        assertEquals(listOf(BudgetWarning.MissingRateForBalance(euro, LocalDate(2025, 3, 2), CurrencyCode("EUR"))), march.warnings)

        // Expected income: the rule's occurrence already due and the future salary
        assertEquals(Money(500_000, amd), ready.expectedIncome.total)
        // due is true for the occurrence before today and false for the future one.
        assertEquals(
            listOf(LocalDate(2025, 3, 10) to true, LocalDate(2025, 3, 20) to false),
            ready.expectedIncome.items.map { it.date to it.due },
        )
    }
}
