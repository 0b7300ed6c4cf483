/*
 * Checks the design-system mapping helpers against hand-built domain objects. It covers how a
 * stored category colour becomes a palette colour, and how a category's path and avatar are
 * resolved through a map of categories by id. It also covers how one occurrence of a recurring
 * operation becomes a list row or a detail sheet. Every object shares one epoch-zero metadata
 * record and gets a random id, so no expectation can rest on a particular id.
 */
package app.moneta.core.designsystem

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.mapping.PlannedLookup
import app.moneta.core.designsystem.mapping.PlannedOccurrenceUi
import app.moneta.core.designsystem.mapping.categoryColorOf
import app.moneta.core.designsystem.mapping.categoryPath
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.CategoryColor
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
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.PlannedOccurrence
import app.moneta.core.model.recurring.RecurrenceRule
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringOperationId
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules in core/designsystem/mapping that category avatars and planned rows rely on. */
class MappingTest {
    /**
     * Shared by every category, account, payee and rule built in this class; both timestamps sit
     * at the epoch and the author id is random.
     */
    private val meta = RecordMeta(Instant.fromEpochMilliseconds(0), Instant.fromEpochMilliseconds(0), null, AuthorId(Uuid.random()))

    /**
     * Builds an expense category; passing [parent] stores only its id, which is how categoryPath
     * and categoryVisualOf later find the parent in a by-id map.
     */
    private fun category(name: String, color: Int? = null, icon: String? = null, parent: Category? = null) =
        Category(CategoryId(Uuid.random()), parent?.id, name, CategoryKind.EXPENSE, false, false, color, icon, null, meta)

    /**
     * Builds a card account in [currency] with a zero money amount, dated 1 January 2025.
     */
    private fun account(name: String, currency: String, inBudget: Boolean = true) =
        Account(AccountId(Uuid.random()), name, AccountType.CARD, CurrencyCode(currency), inBudget, false, Money(0, CurrencyCode(currency)), LocalDate(2025, 1, 1), null, null, meta)

    @Test fun categoryVisuals() {
        // Each call gets a fresh random id, so for a given colour value the expected palette
        // colour must not depend on the id.
        assertEquals(CategoryColor.Teal, categoryColorOf(5, CategoryId(Uuid.random())))
        // Any other ARGB goes to the nearest palette hue; greys go to Graphite.
        assertEquals(CategoryColor.Pink, categoryColorOf(0xFFFF0000.toInt(), CategoryId(Uuid.random())))
        assertEquals(CategoryColor.Green, categoryColorOf(0xFF00FF00.toInt(), CategoryId(Uuid.random())))
        assertEquals(CategoryColor.Blue, categoryColorOf(0xFF1E6FD9.toInt(), CategoryId(Uuid.random())))
        assertEquals(CategoryColor.Graphite, categoryColorOf(0xFF808080.toInt(), CategoryId(Uuid.random())))

        val home = category("Дом", color = 1, icon = "home")
        val rent = category("Аренда", color = 3, icon = "key", parent = home)
        val other = category("Прочее", icon = "Прочее", parent = home)
        // The map holds the parent, so both the path and the avatar can climb from rent or other
        // up to home.
        val byId = listOf(home, rent, other).associateBy { it.id }
        assertEquals("Дом / Аренда", categoryPath(rent, byId))
        // Without the parent in the map, the path falls back to the category's own name alone.
        assertEquals("Аренда", categoryPath(rent, emptyMap()))
        // A subcategory keeps its own slug icon but always takes the parent's colour.
        assertEquals("key" to CategoryColor.Blue, categoryVisualOf(rent, byId).let { it.icon to it.color })
        // other has no colour and an icon that is not a slug, so both come from home: the slug
        // home and the Blue that rent also inherits.
        assertEquals("home" to CategoryColor.Blue, categoryVisualOf(other, byId).let { it.icon to it.color })
        // With no parent to borrow from and a non-slug icon, the avatar falls back to the generic
        // category icon.
        assertEquals("category", categoryVisualOf(category("Без иконки", color = 0, icon = "Дом"), byId).icon)
    }

    @Test fun plannedRowsAndSheet() {
        // Fixed reference day, 14 May 2025: below, an occurrence on 10 May is treated as due and
        // one on 10 June as upcoming.
        val today = LocalDate(2025, 5, 14)
        val card = account("Карта", "AMD")
        val dollars = account("Доллары", "USD")
        val food = category("Еда", color = 0, icon = "restaurant")
        val shop = Payee(PayeeId(Uuid.random()), "Магазин", null, meta)
        val lookup = PlannedLookup.of(listOf(card, dollars), listOf(food), listOf(shop))
        // Wraps [details] in a monthly rule starting 10 January 2025 with no end date, and places
        // one occurrence of that rule on [date].
        fun occurrence(details: OperationDetails, date: LocalDate, comment: String? = null) = PlannedOccurrence(
            RecurringOperation(RecurringOperationId(Uuid.random()), details, comment, RecurrenceRule(LocalDate(2025, 1, 10), null, PeriodUnit.MONTH, 1), null, meta),
            date,
        )

        val expense = occurrence(OperationDetails.Expense(card.id, 500_000, food.id, shop.id), LocalDate(2025, 6, 10), "связь")
        // 10 June lies after today, so the row carries the frequency badge and is not actionable;
        // the subtitle joins payee, account and comment with a middle dot.
        val row = PlannedOccurrenceUi.row(expense, today, lookup)!!
        assertEquals(listOf("Еда", "Магазин · Карта · связь", "restaurant", "ежемесячно"), listOf(row.title, row.subtitle, row.icon, row.badge))
        assertEquals(Money(500_000, CurrencyCode("AMD")) to AmountKind.Expense, row.amount to row.amountKind)
        assertEquals(false, row.actionable)
        // On the account's own screen the account name is left out and the date replaces the frequency.
        val onCard = PlannedOccurrenceUi.row(expense, today, lookup, forAccount = card.id)!!
        assertEquals("Магазин · связь" to "10 июн", onCard.subtitle to onCard.badge)
        // A due occurrence gets the due badge and can be acted on.
        val due = PlannedOccurrenceUi.row(expense.copy(date = LocalDate(2025, 5, 10)), today, lookup)!!
        assertEquals("с 10 мая" to true, due.badge to due.actionable)

        // A transfer shows the credited side only on the receiving account's screen.
        val transfer = occurrence(OperationDetails.Transfer(card.id, 4_000_000, dollars.id, 10_000, null), today)
        assertEquals(Money(4_000_000, CurrencyCode("AMD")), PlannedOccurrenceUi.row(transfer, today, lookup)!!.amount)
        assertEquals(Money(10_000, CurrencyCode("USD")), PlannedOccurrenceUi.row(transfer, today, lookup, dollars.id)!!.amount)
        assertEquals("Карта → Доллары", PlannedOccurrenceUi.row(transfer, today, lookup)!!.title)
        // A rule whose account is unknown is not shown.
        assertNull(PlannedOccurrenceUi.row(transfer, today, PlannedLookup.of(listOf(card), emptyList(), emptyList())))

        // The sheet for the same expense lists date, account and payee lines, and words the rule
        // from its start day and its missing end.
        val sheet = PlannedOccurrenceUi.sheet(expense, lookup)!!
        assertEquals(listOf("Дата", "Счёт", "Получатель"), sheet.lines.map { it.label })
        assertEquals("каждый месяц, 10-го · без окончания", sheet.ruleText)
        // The hint is also the assertion message, so a failure prints it whole; 500_000 minor
        // units read as 5 000 ֏, with the exact spacing characters the amount formatter emits.
        assertTrue(sheet.hint, sheet.hint.endsWith("У конверта «Еда» она видна справочно: «ожидается 5\u2009\u2060000\u00A0֏»."))
    }
}
