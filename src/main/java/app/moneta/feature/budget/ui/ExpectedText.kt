package app.moneta.feature.budget.ui

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.model.money.Money
import app.moneta.feature.budget.state.ExpectedIncomeUi
import app.moneta.feature.budget.state.ExpectedRowUi
import app.moneta.feature.budget.state.ExpectedVerdict
import java.util.Locale
import kotlinx.datetime.YearMonth

/**
 * Lead of the subline: the first expected row's title (lowercased at the
 * start when it is a phrase) and date, plus how many more rows follow.
 */
fun expectedLead(rows: List<ExpectedRowUi>): String {
    // first() throws on an empty list, so callers must pass at least one row.
    val first = rows.first()
    // Locale.ROOT keeps the lowercasing the same whatever the device locale is.
    val title = if (first.titleIsPhrase) first.title.replaceFirstChar { it.lowercase(Locale.ROOT) } else first.title
    val head = "$title ${RuDates.dayMonthShort(first.date)}"
    // For example, three rows give the first row's title and date followed by «и ещё 2».
    return if (rows.size == 1) head else "$head и ещё ${rows.size - 1}"
}

/** The lead, followed by whether the expected income covers the overspend. */
fun expectedSubline(expected: ExpectedIncomeUi): String {
    val head = expectedLead(expected.rows)
    // With no verdict, the subline is the lead alone. Covers and Short append their outcome after
    // a dash.
    return when (val verdict = expected.verdict) {
        null -> head
        ExpectedVerdict.Covers -> "$head — перерасход покроется"
        is ExpectedVerdict.Short ->
            "$head — не покроется, не хватит ${formatAmount(-verdict.left, AmountSign.None)}"
    }
}

/** The expected block's total, prefixed with ≈. */
fun expectedBlockTotal(total: Money): String = "≈ ${formatAmount(total, AmountSign.None, true)}"

/** Warning shown when the expected income won't cover the overspend. */
fun expectedShortAlert(left: Money): String =
    "Ожидаемого не хватит на перерасход: останется " +
        "${formatAmount(left, AmountSign.Auto)}. Уменьшите суммы в конвертах."

/** Sheet title naming the month in the genitive, e.g. «Ожидается до конца июля». */
fun expectedSheetTitle(month: YearMonth): String = "Ожидается до конца ${RuDates.genitive(month)}"

/** Row subtitle; overdue rows get their date in front, as their date column shows the badge. */
fun expectedRowSubtitle(row: ExpectedRowUi): String =
    if (row.overdue) listOf(RuDates.dayMonthShort(row.date), row.subtitle)
        .filter(String::isNotEmpty).joinToString(" · ")
    else row.subtitle

/** Badge shown in place of the date for overdue rows. */
const val OVERDUE_BADGE = "просрочена"
