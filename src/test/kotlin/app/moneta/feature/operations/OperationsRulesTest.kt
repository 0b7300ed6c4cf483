/*
 * Checks the pure logic behind the operation screens with no app running: keypad expressions,
 * drafts turned into inputs, recurring schedules with their plan, and feed grouping and filters.
 * Amounts are minor units. keys replays a string of keypad presses into an AmountExpression with a
 * given number of fraction digits, and the draft amounts are built with the same helper. All
 * fixtures share one meta stamped at epoch zero, and each account is named after its currency
 * code.
 */
package app.moneta.feature.operations

import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.common.AuthorId
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.common.RecordMeta
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.model.recurring.PlannedOccurrence
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.model.recurring.RecurringPlan
import app.moneta.core.model.recurring.dates
import app.moneta.core.model.recurring.lastDate
import app.moneta.feature.operations.entry.logic.AmountExpression
import app.moneta.feature.operations.entry.logic.AmountResult
import app.moneta.feature.operations.entry.logic.EntryDraft
import app.moneta.feature.operations.entry.logic.EntryError
import app.moneta.feature.operations.entry.logic.EntryKind
import app.moneta.feature.operations.entry.logic.EntryResult
import app.moneta.feature.operations.feed.FeedFilter
import app.moneta.feature.operations.feed.FeedMapper
import app.moneta.feature.operations.feed.firstDays
import app.moneta.feature.operations.recurring.logic.RecurringFormState
import app.moneta.feature.operations.recurring.logic.RuleEnding
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the operation screens rest on: keypad sums, entry validation, recurring schedules, feed days and filters. */
class OperationsRulesTest {
    private val meta = RecordMeta(Instant.fromEpochSeconds(0), Instant.fromEpochSeconds(0), null, AuthorId(Uuid.random()))

    private fun account(currency: String, type: AccountType = AccountType.CARD) = Account(
        AccountId(Uuid.random()), currency, type, CurrencyCode(currency), true, false,
        Money(0, CurrencyCode(currency)), LocalDate(2024, 1, 1), null, null, meta,
    )

    /**
     * Characters map to keys: + and - are operators, the comma is the decimal comma, < is
     * backspace and K is triple zero. Any other character is read as a digit, and digitToInt
     * throws on a non-digit.
     */
    private fun keys(text: String, digits: Int = 2) = text.fold(AmountExpression()) { e, c ->
        e.apply(
            when (c) {
                '+' -> KeypadKey.Plus; '-' -> KeypadKey.Minus; ',' -> KeypadKey.Comma; '<' -> KeypadKey.Backspace
                'K' -> KeypadKey.TripleZero; else -> KeypadKey.Digit(c.digitToInt())
            },
            digits,
        )
    }

    @Test fun keypadExpressions() {
        assertEquals(AmountResult.Value(150_000), keys("1200+300").evaluate(2))
        // Only two fraction digits are kept: 12,505 reads as 12,50, which is 1 250.
        assertEquals(AmountResult.Value(1_250), keys("12,505").evaluate(2))
        // 10 − 2,5 = 7,5, which is 750.
        assertEquals(AmountResult.Value(750), keys("10-2,5").evaluate(2))
        assertEquals(AmountResult.NotPositive, keys("5-5").evaluate(2))
        // Operators alone leave no number.
        assertEquals(AmountResult.Empty, keys("+-").evaluate(2))
        // A second operator replaces the first; backspace takes an empty operand with its operator.
        assertEquals(AmountResult.Value(2), keys("5+-3").evaluate(0))
        assertEquals(AmountResult.Value(1_200), keys("12+<").evaluate(2))
        // The leading K on an empty amount adds nothing; 5 followed by 000 gives 5 000.
        assertEquals(AmountResult.Value(5_000), keys("K5K").evaluate(0))
        // With zero fraction digits the comma is ignored, so 1,2 reads as 12.
        assertEquals(AmountResult.Value(12), keys("1,2", 0).evaluate(0))
        // A thirteenth digit is dropped, leaving twelve.
        assertEquals(keys("1234567890123"), keys("123456789012"))
        // Converting 1 250 back with two digits gives 12,5, with the trailing zero dropped.
        assertEquals(AmountExpression(listOf("12,5")), AmountExpression.ofMinor(1_250, 2))
    }

    @Test fun entryDraftValidation() {
        val rub = account("RUB")
        val jpy = account("JPY")
        val accounts = listOf(rub, jpy)
        val draft = EntryDraft.empty(LocalDate(2025, 3, 1), rub.id, null).copy(amount = keys("100"), comment = "  ")
        fun EntryDraft.error() = (toInput(accounts) as? EntryResult.Invalid)?.error
        fun EntryDraft.details() = (toInput(accounts) as EntryResult.Valid).input.details

        assertEquals(EntryError.NoAccount, draft.copy(accountId = null).error())
        assertEquals(EntryError.NoAmount, draft.copy(amount = AmountExpression()).error())
        // A comment of blanks comes out as null.
        assertNull((draft.toInput(accounts) as EntryResult.Valid).input.comment)

        val transfer = draft.copy(kind = EntryKind.Transfer, toAccountId = rub.id)
        assertEquals(EntryError.SameAccount, transfer.error())
        assertEquals(EntryError.NoToAmount, transfer.copy(toAccountId = jpy.id).error())
        assertEquals(
            OperationDetails.Transfer(rub.id, 10_000, jpy.id, 650, null),
            transfer.copy(toAccountId = jpy.id, toAmount = keys("650", 0)).details(),
        )

        // An expense typed in another currency keeps the original and needs the account's amount.
        val foreign = draft.copy(currency = CurrencyCode("JPY"))
        // With another currency chosen, toAmount carries the amount in the account's currency and
        // cannot be empty.
        assertEquals(EntryError.NoAccountAmount, foreign.error())
        assertEquals(
            OperationDetails.Expense(rub.id, 6_250, null, null, Money(100, CurrencyCode("JPY")), ConversionSource.MANUAL),
            foreign.copy(toAmount = keys("62,5")).details(),
        )
    }

    @Test fun recurringSchedulesAndEndings() {
        val start = LocalDate(2025, 1, 31)
        val form = RecurringFormState.new(start, null)
        // A new form yields a monthly rule from the start date with no ending.
        val monthly = form.rule()!!
        assertEquals(
            listOf(LocalDate(2025, 1, 31), LocalDate(2025, 2, 28), LocalDate(2025, 3, 31)),
            monthly.dates(start, LocalDate(2025, 3, 31)),
        )
        assertNull(monthly.lastDate())

        // Lowering the count by nine leaves three occurrences. The rule has no end date, and its
        // last occurrence is 31 March.
        val byCount = form.withEnding(RuleEnding.Count).withCountChange(-9).rule()!!
        assertEquals(null to 3, byCount.endDate to byCount.count)
        assertEquals(LocalDate(2025, 3, 31), byCount.lastDate())

        val byDate = form.withEnding(RuleEnding.Date).withEndDate(LocalDate(2025, 3, 30)).rule()!!
        // An end on 30 March cuts off the 31 March occurrence.
        assertEquals(LocalDate(2025, 2, 28), byDate.lastDate())
        // An end date before the start is moved up to the start.
        assertEquals(LocalDate(2025, 1, 31), form.withEndDate(LocalDate(2024, 1, 1)).endDate)

        val byDays = form.withCalendarMonth(false).rule()!!
        // Without calendar months, the interval becomes 30 days.
        assertEquals(PeriodUnit.DAY to 30, byDays.unit to byDays.step)

        // 31 January 2025 is a Friday. Toggling Monday adds it, so the weeks give Friday, Monday,
        // Friday.
        val weekly = form.withInterval(PeriodUnit.WEEK).withWeekdayToggled(kotlinx.datetime.DayOfWeek.MONDAY).rule()!!
        assertEquals(
            listOf(LocalDate(2025, 1, 31), LocalDate(2025, 2, 3), LocalDate(2025, 2, 7)),
            weekly.dates(start, LocalDate(2025, 2, 7)),
        )

        // A skipped or posted date moves the next due one; the rule finishes when none is left.
        val rule = RecurringOperation(
            RecurringOperationId(Uuid.random()), OperationDetails.Expense(AccountId(Uuid.random()), 100, null, null),
            null, byCount, null, meta,
        )
        val first = OccurrenceKey(rule.id, start)
        // With the 31 January occurrence handled, the next due one is 28 February.
        assertEquals(LocalDate(2025, 2, 28), RecurringPlan.nextDue(rule, setOf(first), start))
        assertEquals(
            listOf(LocalDate(2025, 2, 28)),
            RecurringPlan.expected(listOf(rule), setOf(first), LocalDate(2025, 3, 7)).map { it.date },
        )
        val all = byCount.dates(start, LocalDate(2026, 1, 1)).map { OccurrenceKey(rule.id, it) }.toSet()
        // One unhandled occurrence keeps the rule open; once all three are handled, it is
        // finished.
        assertFalse(RecurringPlan.isFinished(rule, all - first, LocalDate(2025, 4, 1)))
        assertTrue(RecurringPlan.isFinished(rule, all, LocalDate(2025, 4, 1)))
    }

    @Test fun feedDaysFiltersAndPages() {
        val card = account("RUB")
        val cash = account("RUB")
        val food = Category(CategoryId(Uuid.random()), null, "Еда", CategoryKind.EXPENSE, false, false, null, null, null, meta)
        val cafe = food.copy(id = CategoryId(Uuid.random()), parentId = food.id, name = "Кафе")
        val coffee = food.copy(id = CategoryId(Uuid.random()), parentId = cafe.id)
        val filter = FeedFilter(categoryId = food.id)
        // The filter takes the category and its direct children. Coffee, a child of Кафе, is left
        // out.
        assertEquals(setOf(food.id, cafe.id), filter.categoryIds(listOf(food, cafe, coffee)))

        fun op(day: Int) = Operation(
            OperationId(Uuid.random()), LocalDate(2025, 3, day), OperationDetails.Expense(card.id, 100, cafe.id, null),
            null, emptySet(), null, null, null, meta,
        )
        val ops = listOf(op(5), op(5), op(4), op(4), op(3))
        // Three rows are asked for, and the third falls on the 4th. That day's second row is kept
        // too, so four rows come back.
        assertEquals(ops.take(4), firstDays(ops, 3))
        val days = FeedMapper.map(ops, listOf(card), listOf(food, cafe), emptyList(), emptyList(), null, null, LocalDate(2025, 3, 5))
        // One group per date, 5th, 4th and 3rd, holding two, two and one rows.
        assertEquals(listOf(5 to 2, 4 to 2, 3 to 1), days.map { it.date.day to it.rows.size })
        // The 5th is today, so its header says so. A child category is shown after its parent's
        // name.
        assertEquals("Сегодня, 5 марта" to "Еда / Кафе", days[0].header to days[0].rows[0].title)
        assertTrue(filter.accepts(ops[0], filter.categoryIds(listOf(food, cafe))))

        // A planned transfer shows under either of its accounts; past months and tags hide plans.
        val transfer = RecurringOperation(
            RecurringOperationId(Uuid.random()), OperationDetails.Transfer(card.id, 100, cash.id, 100, null),
            null, RecurringFormState.new(LocalDate(2025, 3, 20), null).rule()!!, null, meta,
        )
        // Falls on 20 March, after today, the 10th.
        val occurrence = PlannedOccurrence(transfer, LocalDate(2025, 3, 20))
        val today = LocalDate(2025, 3, 10)
        // The transfer's receiving account, cash, matches the account filter.
        assertTrue(FeedFilter(accountId = cash.id, month = YearMonth(2025, 3)).accepts(occurrence, null, today))
        // February is a month before today's, so a filter on it hides the plan.
        assertFalse(FeedFilter(month = YearMonth(2025, 2)).accepts(occurrence, null, today))
        // An account unrelated to the transfer hides it as well.
        assertFalse(FeedFilter(accountId = AccountId(Uuid.random())).accepts(occurrence, null, today))
    }
}
