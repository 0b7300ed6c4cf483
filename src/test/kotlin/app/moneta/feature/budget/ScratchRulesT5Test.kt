package app.moneta.feature.budget

import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.category.CategoryId
import app.moneta.feature.budget.state.AllocateDrafts
import app.moneta.feature.budget.state.AllocateEditor
import app.moneta.feature.budget.state.AllocateRow
import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.feature.analytics.state.*
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth
import org.junit.Test
import kotlin.uuid.Uuid

class ScratchRulesT5Test {
    fun row(id: CategoryId, alloc: Long, avail: Long = 0, last: Long? = null, pending: Boolean = false, typed: Boolean = false) =
        AllocateRow(id, "x", CategoryVisual("help", CategoryColor.Graphite), Seed.rub(alloc), Seed.rub(avail), last?.let { Seed.rub(it) }, pending, typed)

    @Test fun probe() {
        val a = CategoryId(Uuid.random()); val b = CategoryId(Uuid.random()); val c = CategoryId(Uuid.random())
        val p = { s: Any? -> println("P: $s") }
        p(AllocateEditor.seed(Seed.rub(150_000), 2))
        p(AllocateEditor.seed(Seed.rub(-50_000), 2))
        p(AllocateEditor.seed(Seed.rub(150_050), 2))
        p(AllocateEditor.seed(Seed.rub(0), 2))
        p(AllocateEditor.valueToSave("1 500", 2))
        p(AllocateEditor.valueToSave("1500+", 2))
        p(AllocateEditor.valueToSave("", 2))
        p(AllocateEditor.valueToSave("0-500", 2))
        p(AllocateEditor.valueToSave("12,5", 2))
        p(AllocateEditor.reseed("1500", row(a, 150_000), 2))
        p(AllocateEditor.reseed("1500", row(a, 200_000), 2))
        p(AllocateEditor.reseed("1500", row(a, 200_000, pending = true), 2))
        p(AllocateEditor.reseed("abc", row(a, 200_000), 2))
        p(AllocateEditor.press("1500", KeypadKey.Digit(7), true, 2))
        p(AllocateEditor.press("1500", KeypadKey.Digit(7), false, 2))
        p(AllocateEditor.press("1500", KeypadKey.Backspace, true, 2))
        p(AllocateEditor.press("1500", KeypadKey.Plus, true, 2))
        p(AllocateEditor.press("1500", KeypadKey.Comma, true, 2))
        p(AllocateEditor.press("", KeypadKey.TripleZero, true, 2))
        val rows = listOf(row(a, 0), row(b, 0), row(c, 0))
        p(AllocateEditor.done(rows, a)); p(AllocateEditor.done(rows, c)); p(AllocateEditor.done(rows, null))
        p(AllocateEditor.resolveFocus(rows, null, 0) == a)
        p(AllocateEditor.resolveFocus(rows, CategoryId(Uuid.random()), 5) == c)
        p(AllocateEditor.resolveFocus(rows, b, 0) == b)
        p(AllocateEditor.coverText("500", Seed.rub(210_000)))
        p(AllocateEditor.coverText("abc", Seed.rub(210_000)))
        p(AllocateEditor.lastMonthText(row(a, 0, last = 6_500_000)))
        p(AllocateEditor.spentCaption(row(a, 0, last = 6_500_050), YearMonth(2025, 4)))
        p(AllocateEditor.spentCaption(row(a, 0), YearMonth(2025, 4)))
        p(AllocateEditor.lastMonthChip(row(a, 0, last = 6_500_000), YearMonth(2025, 4)))
        p(AllocateEditor.coverChip(row(a, 0, avail = -210_000)))
        p(AllocateEditor.plain(Seed.rub(850_050))); p(AllocateEditor.plain(Seed.rub(850_005))); p(AllocateEditor.plain(Seed.rub(-210_000)))
        p(AllocateEditor.plain(app.moneta.core.model.money.Money(1500, app.moneta.core.model.money.CurrencyCode("JPY"))))
        // drafts
        val d1 = AllocateDrafts.put(emptyMap(), a, Seed.rub(250), Seed.rub(100))
        p(d1)
        val d2 = AllocateDrafts.markWritten(d1, a, Seed.rub(250)); p(d2)
        p(AllocateDrafts.reconcile(d2, mapOf(a to Seed.rub(100))).size)
        p(AllocateDrafts.reconcile(d2, mapOf(a to Seed.rub(250))).size)
        p(AllocateDrafts.reconcile(d2, mapOf(a to Seed.rub(300))).size)
        // period
        val today = LocalDate(2025, 3, 15)
        p(AnalyticsPeriod.Month(YearMonth(2025, 3)).label())
        p(AnalyticsPeriod.Quarter(2025, 1).label()); p(AnalyticsPeriod.Year(2025).label())
        p(AnalyticsPeriod.Custom(LocalDate(2025, 1, 5), LocalDate(2025, 2, 7)).label())
        p(AnalyticsPeriod.Custom(LocalDate(2024, 12, 5), LocalDate(2025, 2, 7)).label())
        p(AnalyticsPeriod.Month(YearMonth(2025, 3)).canGoNext(today)); p(AnalyticsPeriod.Month(YearMonth(2025, 2)).canGoNext(today))
        p(AnalyticsPeriod.Month(YearMonth(2025, 3)).canGoPrevious(LocalDate(2025, 2, 28))); p(AnalyticsPeriod.Month(YearMonth(2025, 3)).canGoPrevious(LocalDate(2025, 3, 1)))
        p(AnalyticsPeriod.Quarter(2025, 1).toPick().toPeriod()); p(AnalyticsPeriod.Custom(LocalDate(2025, 1, 5), LocalDate(2025, 2, 7)).toPick().toPeriod())
    }
}
