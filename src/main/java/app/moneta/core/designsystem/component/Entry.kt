package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.moneta.core.designsystem.format.toInputAmountText
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

/**
 * Stateless amount input field: a label row (with optional [labelEnd] text), the amount
 * with an optional caret and the currency, and an optional [hint] below.
 *
 * [compact] uses smaller amount type. [focused] draws a 2dp primary ring, [error] a 2dp
 * error ring and colours the hint in error red. [labelContent] replaces the label text and
 * [currencyContent] replaces the currency text.
 */
@Composable
fun AmountField(
    value: String,
    currency: String,
    label: String,
    modifier: Modifier = Modifier,
    labelEnd: String? = null,
    kind: AmountFieldKind = AmountFieldKind.Neutral,
    compact: Boolean = false,
    showCaret: Boolean = true,
    focused: Boolean = false,
    error: Boolean = false,
    hint: String? = null,
    labelContent: (@Composable RowScope.() -> Unit)? = null,
    currencyContent: (@Composable () -> Unit)? = null,
) {
    val colors = MonetaTheme.colors
    val ext = MonetaTheme.extendedColors
    // Compact: smaller hero type (32sp on a 40sp line).
    val amountStyle = if (compact) {
        // "pnum" asks for proportional digits instead of fixed-width ones in the amount.
        MonetaTheme.amountTypography.hero.copy(
            fontSize = 32.sp,
            lineHeight = 40.sp,
            fontFeatureSettings = "pnum",
        )
    } else {
        MonetaTheme.amountTypography.hero.copy(fontFeatureSettings = "pnum")
    }
    val amountColor = when (kind) {
        AmountFieldKind.Expense -> ext.amountExpense
        AmountFieldKind.Income -> ext.amountIncome
        AmountFieldKind.Neutral -> colors.onSurface
    }
    // Either flag draws a 2dp ring; with neither, the width is 0dp and the colour transparent, so
    // no ring shows.
    val readStroke = if (error || focused) 2.dp else 0.dp
    val labelMedium = MonetaTheme.typography.labelMedium
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MtShapes.lg)
            .background(colors.surfaceContainerLow)
            // Error ring wins over the focus ring.
            .border(
                width = readStroke,
                color = when {
                    error -> colors.error
                    focused -> colors.primary
                    else -> Color.Transparent
                },
                shape = MtShapes.lg,
            )
            .padding(horizontal = Spacing.space4, vertical = Spacing.space3),
        verticalArrangement = Arrangement.spacedBy(Spacing.space1),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            // The weighted label row takes the leftover width and ellipsizes, while labelEnd keeps
            // its natural width on one unwrapped line.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
            ) {
                if (labelContent != null) labelContent() else Text(
                    text = withCurrencyGlyphs(label),
                    style = labelMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (labelEnd != null) {
                Text(
                    text = withCurrencyGlyphs(labelEnd),
                    style = labelMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    softWrap = false,
                )
            }
        }
        // Baseline alignment needs text on both sides, so a custom currency slot, which may have
        // no baseline, switches the row to centring instead.
        Row(
            verticalAlignment = if (currencyContent != null) {
                Alignment.CenterVertically
            } else {
                Alignment.Top
            },
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            AmountText(
                amount = toInputAmountText(value),
                style = amountStyle,
                color = amountColor,
                modifier = if (currencyContent == null) {
                    // Paired with the currency text's alignByBaseline so the amount and currency
                    // share one baseline despite their different type sizes.
                    Modifier.alignByBaseline()
                } else {
                    Modifier
                },
            )
            if (showCaret) {
                // Caret height is 90% of the amount font size.
                val density = LocalDensity.current
                // The caret follows the amount font size. Compact 32sp gives a 28.8sp bar,
                // converted through the current density, so font scaling resizes it too.
                val caretCap = amountStyle.fontSize * 0.9f
                Box(
                    Modifier
                        .align(Alignment.CenterVertically)
                        .width(2.dp)
                        .height(density.run { caretCap.toDp() })
                        .background(colors.primary),
                )
            }
            // The weighted spacer pushes the currency to the trailing edge, whatever the amount's
            // width.
            Spacer(Modifier.weight(1f))
            if (currencyContent != null) {
                currencyContent()
            } else {
                val captionStyle = MonetaTheme.typography.labelLarge
                Text(
                    text = withCurrencyGlyphs(currency),
                    style = captionStyle,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    modifier = Modifier
                        .alignByBaseline()
                        .padding(horizontal = Spacing.space1, vertical = 0.dp),
                )
            }
        }
        if (hint != null) {
            // The hint shows whenever it is non-null; error only changes its colour.
            Text(
                text = withCurrencyGlyphs(hint),
                style = MonetaTheme.amountTypography.small,
                color = if (error) colors.error else colors.onSurfaceVariant,
            )
        }
    }
}

private val LocalKeysFillHeight = staticCompositionLocalOf { false }

private val LocalInFieldGroup = staticCompositionLocalOf { false }
