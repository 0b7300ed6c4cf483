/*
 * Renders the body of a sheet for a planned operation that has not been posted yet, from a ready
 * PlannedSheetUi: a header with a dashed-circle icon, title and status, a large signed amount,
 * detail rows, a tappable rule row, a hint box and two action buttons. PlannedSheetContent only
 * lays out data and passes taps to its three callbacks, onPost, onSkip and onRule, and keeps no
 * state besides the scroll position. SheetLine draws each detail row. The amount's sign comes from
 * sheetSign, which maps the UI's AmountKind onto an AmountSign for formatAmount.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.mapping.PlannedSheetLine
import app.moneta.core.designsystem.mapping.PlannedSheetUi
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

/**
 * Контент bottom-sheet'а плановой операции: шапка с пунктирным кругом (иконка),
 * заголовком и подписью, крупная сумма в `planned`, строки деталей, строка правила со
 * стрелкой, hint-строка, затем `planned` «Провести сейчас» и `outlined` «Пропустить этот раз».
 *
 * Пунктирный круг — `Box` с `dashedBorder`. Цвета — из токенов; спейсинг/радиусы — через
 * [Spacing]/[MtShapes]; типографика — [MonetaTheme.typography]. Hint и значения строк
 * проходят через [withCurrencyGlyphs].
 */
@Composable
public fun PlannedSheetContent(
    ui: PlannedSheetUi,
    onPost: () -> Unit,
    onSkip: () -> Unit,
    onRule: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The planned accent is read once and shared by the dashed border, the header icon and the
    // large amount, so all three follow the same theme token.
    val scheme = MonetaTheme.colors
    val planned = MonetaTheme.extendedColors.planned

    // Скролл вешается на корень BreakdownSheet, а не на вложенную Column.
    BreakdownSheet(modifier.verticalScroll(rememberScrollState())) {
        // Шапка: пунктирный круг + заголовок + подпись.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.space4, end = Spacing.space4, bottom = Spacing.space1),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Круг 40 с тонким пунктирным контуром.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .dashedBorder(1.5.dp, planned, MtShapes.full),
                contentAlignment = Alignment.Center,
            ) {
                MtIcon(name = ui.icon, tint = planned)
            }
            // weight(1f) gives the title column the width left after the circle, so a long title
            // wraps onto its second allowed line instead of widening the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = ui.title,
                    style = MonetaTheme.typography.titleMedium,
                    color = scheme.onSurface,
                    maxLines = 2,
                )
                // The status line does not depend on ui: the badge and the text beside it are
                // fixed strings, shown the same for every planned operation.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PlannedBadge("запланирована")
                    Text(
                        text = "не проведена",
                        style = MonetaTheme.typography.bodySmall,
                        color = scheme.onSurfaceVariant,
                    )
                }
            }
        }

        // Крупная сумма в planned-цвете.
        AmountText(
            text = formatAmount(ui.amount, ui.amountKind.sheetSign()),
            style = MonetaTheme.amountTypography.large,
            color = planned,
            modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        )

        // Строки деталей.
        ui.lines.forEach { line -> SheetLine(line) }

        // Строка правила — по тапу вызывает onRule.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onRule)
                .padding(horizontal = Spacing.space4, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 24 dp box around a 20 dp icon, the 10 dp spacing and the row padding match
            // SheetLine, so the rule row lines up with the detail rows above it. Because clickable
            // comes before padding in the modifier chain, the tap area includes the padding.
            Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                MtIcon(
                    name = "event_repeat",
                    tint = scheme.onSurfaceVariant,
                    size = 20.dp,
                )
            }
            // The weighted column pushes the chevron to the row's end, and ruleText has no
            // maxLines, so a long rule wraps rather than being cut.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Правило",
                    style = MonetaTheme.typography.bodyMedium,
                    color = scheme.onSurface,
                )
                Text(
                    text = ui.ruleText,
                    style = MonetaTheme.typography.bodySmall,
                    color = scheme.onSurfaceVariant,
                )
            }
            MtIcon(name = "chevron_right", tint = scheme.onSurfaceVariant, size = 20.dp)
        }

        // Hint-строка.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.space4, top = Spacing.space3, end = Spacing.space4)
                .clip(MtShapes.md)
                .background(scheme.surfaceContainerHigh)
                .padding(Spacing.space3),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalAlignment = Alignment.Top,
        ) {
            // With Alignment.Top the info icon stays beside the first line when the hint wraps. In
            // the chain above, clip comes before background so the fill takes the md corner shape,
            // and the second padding insets the content inside that fill.
            MtIcon(name = "info", tint = scheme.onSurfaceVariant, size = 18.dp)
            Text(
                text = ui.hint.withCurrencyGlyphs(),
                style = MonetaTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
        }

        // Действия: planned «Провести сейчас», outlined «Пропустить этот раз».
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.space4, top = Spacing.space4, end = Spacing.space4),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            // FlowRow moves the second button to a new line when both do not fit the width, and
            // the vertical spacing keeps a gap between the two lines.
            MtButton(
                text = "Провести сейчас",
                onClick = onPost,
                variant = ButtonVariant.Planned,
                icon = "check",
            )
            // This button has no icon, and a tap goes straight to onSkip with no confirmation step
            // in this composable.
            MtButton(
                text = "Пропустить этот раз",
                onClick = onSkip,
                variant = ButtonVariant.Outlined,
            )
        }
    }
}

/** Одна строка деталей: иконка-бокс слева, столбец (метка + подпись), значение справа. */
@Composable
private fun SheetLine(line: PlannedSheetLine) {
    val colors = MonetaTheme.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space4, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            MtIcon(name = line.icon, tint = colors.onSurfaceVariant, size = 20.dp)
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = line.label,
                style = MonetaTheme.typography.bodyMedium,
                color = colors.onSurface,
            )
            // A null caption leaves only the label, so that row is shorter than rows that have a
            // caption.
            line.caption?.let { caption ->
                Text(
                    text = caption,
                    style = MonetaTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant,
                )
            }
        }
        // The value has no weight, so Row measures it before the weighted label column; a long
        // value takes width from the label rather than being cut.
        Text(
            text = line.value.withCurrencyGlyphs(),
            style = MonetaTheme.typography.bodyMedium,
            color = colors.onSurface,
        )
    }
}

/**
 * Maps the kind to the sign that formatAmount puts on the amount. Planned kinds get the same sign
 * as Expense or Income, so a PlannedExpense shows a minus just like an Expense. The when has no
 * else branch, so a new AmountKind will not compile until it is mapped here.
 */
private fun AmountKind.sheetSign(): AmountSign = when (this) {
    AmountKind.Expense, AmountKind.PlannedExpense -> AmountSign.Minus
    AmountKind.Income, AmountKind.PlannedIncome -> AmountSign.Plus
    // Transfer gets no sign at all, and Balance is passed on as Auto for formatAmount to handle.
    AmountKind.Transfer -> AmountSign.None
    AmountKind.Balance -> AmountSign.Auto
}
