package app.moneta.feature.budget.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.Money
import app.moneta.feature.budget.state.ExpectedIncomeUi
import app.moneta.feature.budget.state.ExpectedVerdict

/**
 * Строка «Ожидается до конца месяца» с суммой ожидаемых поступлений и
 * подстрокой; нажатие вызывает [onClick].
 */
@Composable
private fun ExpectedRow(
    ui: ExpectedIncomeUi,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    val planned = MonetaTheme.extendedColors.planned
    val isShort = ui.verdict is ExpectedVerdict.Short

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(MtShapes.xs)
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = Spacing.space1, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            MtIcon(
                id = "event_repeat",
                size = 18.dp,
                tint = planned,
            )
        }
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = buildAnnotatedString {
                    append("Ожидается до конца месяца: ")
                    withStyle(
                        SpanStyle(
                            color = planned,
                            fontWeight = FontWeight.Medium,
                        ),
                    ) {
                        // AmountSign.Plus is used here, while fittingCaption measures the
                        // available amount with Auto.
                        append(withCurrencyGlyphs(formatAmount(ui.total, AmountSign.Plus)))
                    }
                },
                style = MonetaTheme.typography.bodyMedium.copy(
                    fontFeatureSettings = "tnum",
                ),
                color = colors.onSurface,
            )
            Text(
                text = withCurrencyGlyphs(expectedSubline(ui)),
                style = MonetaTheme.typography.bodySmall,
                color = if (isShort) colors.error else colors.onSurfaceVariant,
            )
        }
        MtIcon(
            id = "chevron_right",
            size = 20.dp,
            tint = colors.onSurfaceVariant,
        )
    }
}

/**
 * Первый из [variants], влезающий в ширину строки за вычетом отступов,
 * значков и ширины суммы [available]; если не влезает ни один — последний.
 */
@Composable
private fun fittingCaption(
    variants: List<String>,
    available: Money,
    rowWidth: Dp,
    chevron: Boolean,
): String {
    val measurer = rememberTextMeasurer()
    val captionStyle = MonetaTheme.typography.bodySmall.copy(
        fontFeatureSettings = "tnum",
    )
    val amountStyle = MonetaTheme.amountTypography.medium.copy(
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
    )
    val density = LocalDensity.current
    // The amount is measured on one line without wrapping, so its width is its full unbroken
    // length.
    val availableWidth = measurer.measure(
        text = withCurrencyGlyphs(formatAmount(available, AmountSign.Auto)),
        style = amountStyle,
        softWrap = false,
        maxLines = 1,
    ).size.width
    // The fixed horizontal reserve is two space4 paddings plus 32 + 10 + 10 dp. Another 22 dp is
    // added only when the chevron is shown.
    val reserveDp = Spacing.space4 * 2 + 32.dp +
        10.dp + 10.dp + (if (chevron) 22.dp else 0.dp)
    // The reserve is converted to pixels so it can be summed with the measured amount width, which
    // is already in pixels.
    val reservePx = with(density) { reserveDp.toPx() } + availableWidth
    // This can go negative on a narrow row or with a wide amount. Then no variant fits and the
    // last one is used.
    val maxWidthPx = with(density) { rowWidth.toPx() } - reservePx
    // Returns the first variant, in list order, whose single-line width fits within maxWidthPx. If
    // none fits, it returns the last one even if that one overflows. An empty variants list throws
    // NoSuchElementException.
    return variants.firstOrNull { variant ->
        measurer.measure(
            text = withCurrencyGlyphs(variant),
            style = captionStyle,
            softWrap = false,
            maxLines = 1,
        ).size.width <= maxWidthPx
    } ?: variants.last()
}
