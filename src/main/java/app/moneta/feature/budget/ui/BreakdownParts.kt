/*
 * Renders the parts of a budget breakdown in Compose: a large total, group headers with signed
 * sums, a tinted info plate, an expected-sum row and a "free after" line. It also holds two plain
 * functions that build an operation's title and caption strings. Every displayed amount goes
 * through formatAmount with a chosen sign mode and then withCurrencyGlyphs, and colors and type
 * come from MonetaTheme. operationTitle looks up the operation's note in BudgetNames and hands off
 * to titleOf, which picks text by kind and direction; operationCaption joins the date, the account
 * name and, if the currencies differ, the original amount.
 */
package app.moneta.feature.budget.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.moneta.core.budget.BreakdownLine
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationKind
import app.moneta.feature.budget.state.BudgetNames
import app.moneta.feature.budget.state.OperationNote
import kotlin.math.abs

/** Итоговая сумма разбивки; при negativeIsOver отрицательная сумма окрашивается как перерасход. */
@Composable
fun BreakdownTotal(amount: Money, negativeIsOver: Boolean = true) {
    // The over-budget color applies only when the flag is set and amountMinor is below zero, so a
    // zero total stays onSurface; softWrap false with maxLines 1 keeps the sum on one line.
    Text(
        withCurrencyGlyphs(formatAmount(amount, AmountSign.Auto)),
        color = if (negativeIsOver && amount.amountMinor < 0) MonetaTheme.extendedColors.budgetOver else MonetaTheme.colors.onSurface,
        style = MonetaTheme.amountTypography.large,
        modifier = Modifier.padding(start = Spacing.space4, end = Spacing.space4, bottom = Spacing.space2),
        softWrap = false,
        maxLines = 1,
    )
}

/** Заголовок группы и её сумма; сумма окрашивается в color, если он задан. */
@Composable
fun BreakdownGroup(title: String, amount: Money, color: Color = Color.Unspecified) {
    val typography = MonetaTheme.typography
    // The 46.dp end inset is wider than the start inset, so the group sum stops short of the right
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = Spacing.space4, end = 46.dp, top = Spacing.space3, bottom = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            title,
            color = MonetaTheme.colors.onSurface,
            style = typography.titleSmall,
            modifier = Modifier.weight(1f),
        )
        // AmountSign.Explicit is used here, and the default Color.Unspecified falls back to
        // onSurface.
        Text(
            withCurrencyGlyphs(formatAmount(amount, AmountSign.Explicit)),
            color = if (color != Color.Unspecified) color else MonetaTheme.colors.onSurface,
            style = typography.titleSmall.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** Тонированная плашка (surface-container-high) с иконкой-акцентом. */
@Composable
fun InfoPlate(text: String, icon: String = "info", modifier: Modifier = Modifier, inset: Dp = Spacing.space4) {
    val colors = MonetaTheme.colors
    // Modifier order matters: the outer padding comes before clip and background, so the inset
    // stays outside the rounded tint, while the last padding sits inside it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = inset)
            .clip(MtShapes.md)
            .background(colors.surfaceContainerHigh)
            .padding(Spacing.space3),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        MtIcon(icon, size = 18.dp, tint = colors.onSurfaceVariant)
        // The text goes through withCurrencyGlyphs here, so callers can pass strings that still
        // hold plain formatted amounts.
        Text(
            withCurrencyGlyphs(text),
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
        )
    }
}

/** Короткий заголовок операции с приоритетом payee/источник/получатель. */
fun BreakdownLine.OperationLine.operationTitle(names: BudgetNames, incoming: Boolean, refund: Boolean = false): String =
    titleOf(kind, categoryId, names.operations[operationId], names, incoming, refund)

/**
 * Picks a title by kind. Transfers and debts use the direction flag, income prefers the category
 * unless refund is set, and expense tries payee, then comment, then category. Each branch ends in
 * a fixed fallback word, so the result is never empty unless a looked-up name is.
 */
internal fun titleOf(
    kind: OperationKind,
    categoryId: CategoryId?,
    note: OperationNote?,
    names: BudgetNames,
    incoming: Boolean,
    refund: Boolean = false,
): String {
    // Null both when categoryId is null and when the id has no entry in names.categories.
    val categoryName = categoryId?.let { names.categories[it] }
    return when (kind) {
        OperationKind.TRANSFER -> {
            // Incoming transfers name the source account and outgoing ones name the target; an id
            // missing from names.accounts gives plain "Перевод".
            val counterpartyId = if (incoming) note?.transferFrom else note?.transferTo
            val counterparty = counterpartyId?.let { names.accounts[it] }
            if (counterparty != null) {
                if (incoming) "Перевод с «$counterparty»" else "Перевод на «$counterparty»"
            } else {
                "Перевод"
            }
        }
        OperationKind.DEBT -> {
            // Debts use only payee, never comment or category.
            val person = note?.payee
            if (person != null) {
                if (incoming) "Вернул долг: $person" else "Дал в долг: $person"
            } else if (incoming) {
                "Долг вернули"
            } else {
                "Дал в долг"
            }
        }
        OperationKind.INCOME -> when {
            // For a refund with no payee but a comment, the comment wins over the category; with
            // none of the three set, it reads "Возврат".
            refund -> note?.payee ?: note?.comment ?: categoryName ?: "Возврат"
            // A plain income with a category shows only the category name, even if a payee is set.
            categoryName != null -> categoryName
            else -> note?.payee ?: note?.comment ?: "Доход"
        }
        OperationKind.EXPENSE -> when {
            else -> note?.payee ?: note?.comment ?: categoryName ?: "Расход"
        }
    }
}

/** Вторая строка операции: «дата · счёт · исходная сумма». */
fun BreakdownLine.OperationLine.operationCaption(names: BudgetNames): String {
    // The parts are ordered date, then account, then original amount. An account id missing from
    // names.accounts is skipped rather than shown blank.
    val parts = buildList {
        add(RuDates.dayMonthShort(date))
        names.accounts[accountId]?.let(::add)
        // Исходная сумма показывается только при валюте, отличной от валюты строки.
        if (original.currency != amount.currency) {
            // abs plus AmountSign.None shows the original unsigned: an original of -1500 minor
            // units in another currency prints as the formatted 1500 with no minus.
            add(formatAmount(Money(abs(original.amountMinor), original.currency), AmountSign.None))
        }
    }
    // With no known account and the same currency, the caption is just the date, with no
    // separator.
    return parts.joinToString(" · ")
}

/** Строка ожидаемой суммы: тонкая линия, 24dp ведущий зазор,
 *  метка titleSmall и сумма со `+`. */
@Composable
fun ExpectedSum(label: String, amount: Money) {
    val colors = MonetaTheme.colors
    // 6dp между последней строкой разбивки и линией; в самой строке —
    // 24dp ведущий зазор до текста метки.
    Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp), verticalArrangement = Arrangement.Top) {
        // The 1dp divider spans the full width because it sits outside the row's horizontal
        // padding.
        Box(Modifier.fillMaxWidth().height(1.dp).background(colors.outlineVariant))
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = Spacing.space4, end = Spacing.space4, top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The label starts at space4 + 24dp + the 10dp arrangement gap, which lines it up past
            // a 24dp leading slot.
            Spacer(Modifier.width(24.dp))
            Text(label, color = colors.onSurface, style = MonetaTheme.typography.titleSmall, modifier = Modifier.weight(1f))
            // AmountSign.Plus with the planned color marks this sum as expected rather than
            // booked.
            Text(
                withCurrencyGlyphs(formatAmount(amount, AmountSign.Plus)),
                color = MonetaTheme.extendedColors.planned,
                style = MonetaTheme.amountTypography.small.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, lineHeight = 20.sp),
                softWrap = false,
                maxLines = 1,
            )
            // The trailing 20dp, plus the 10dp gap before it, keeps the sum 30dp inside the row
            // padding.
            Spacer(Modifier.width(20.dp))
        }
    }
}

/**
 * Итоговая строка «Свободно станет»: 24dp слот с иконкой
 * «account_balance_wallet», подпись bodyMedium и сумма `до → после`
 * с выключкой по правому краю.
 */
@Composable
fun FreeAfterLine(from: Money, to: Money) {
    val colors = MonetaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.space4, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 24dp box centers a 20dp icon, so this slot matches the 24dp leading spacer in
        // ExpectedSum.
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            MtIcon("account_balance_wallet", size = 20.dp, tint = colors.onSurfaceVariant)
        }
        Text(
            "Свободно станет",
            color = colors.onSurface,
            style = MonetaTheme.typography.bodyMedium,
            softWrap = false,
            maxLines = 1,
        )
        // Weight 1f gives this text all remaining width and TextAlign.End pushes it right; unlike
        // the label, it may wrap if both amounts don't fit.
        Text(
            withCurrencyGlyphs("${formatAmount(from, AmountSign.Auto)} → ${formatAmount(to, AmountSign.Auto)}"),
            color = colors.onSurface,
            style = MonetaTheme.amountTypography.small.copy(fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.End),
            modifier = Modifier.weight(1f),
        )
        // The same space4 padding, 10dp gap and 20dp trailing spacer as in ExpectedSum make both
        // amounts end at the same inset.
        Spacer(Modifier.width(20.dp))
    }
}
