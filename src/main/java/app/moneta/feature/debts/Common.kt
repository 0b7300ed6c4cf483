/*
 * Shared Compose building blocks for the debts screens: a header icon button, an info banner, a
 * circular person avatar, a clickable person row and a rounded action pill. DebtPersonRow is the
 * only composite: it reads a DebtRowUi, draws its initial and colour through PersonAvatar, and
 * hands the optional amount to Amount in the Balance role. Colours and type come from MonetaTheme,
 * shapes from MtShapes and gaps from Spacing. None of the functions hold state. Callers pass click
 * lambdas and display strings.
 */
package app.moneta.feature.debts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.Amount
import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.debts.logic.DebtRowUi

/** A header icon button — 48 dp, [MtIcon] tinted `onSurface`. */
@Composable
internal fun HeaderIconButton(icon: String, description: String, onClick: () -> Unit) {
    // The 48 dp size is set inside the function, so callers cannot resize the button. No icon size
    // is passed, so MtIcon's own default size applies.
    IconButton(onClick = onClick, modifier = Modifier.size(48.dp)) {
        MtIcon(icon, contentDescription = description, tint = MonetaTheme.colors.onSurface)
    }
}

/** The filled explanatory banner — [md] Box on [surfaceContainerHigh] + 18 dp [MtIcon] + body text. */
@Composable
internal fun InfoPlate(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so any outer padding it carries sits outside the
    // plate. The clip comes before the background so the fill takes the md rounded shape. Padding
    // comes after the background so the coloured area includes the inset.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(MtShapes.md)
            .background(MonetaTheme.colors.surfaceContainerHigh)
            .padding(Spacing.space3),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.Top,
    ) {
        // Alignment.Top on the row keeps this icon level with the first line of text when the text
        // wraps onto several lines.
        MtIcon("info", size = 18.dp, tint = MonetaTheme.colors.onSurfaceVariant)
        Text(
            text = text,
            style = MonetaTheme.typography.bodySmall,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}

/** A 40 dp coloured person avatar with a centred initial. */
@Composable
internal fun PersonAvatar(initial: String, color: CategoryColor, size: Dp = 40.dp) {
    // Clipping to the full shape before filling draws a circle. The size parameter overrides the
    // 40 dp default, for example 56.dp gives a 56 dp circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(MtShapes.full)
            .background(MonetaTheme.extendedColors.category(color)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = initial,
            style = MonetaTheme.typography.titleMedium,
            color = MonetaTheme.colors.onSurface,
        )
    }
}

/**
 * A single person row — 40 dp avatar, a weight-bounded name + subtitle column, and the trailing
 * [Amount] in the [AmountKind.Balance] role. Height ≥ 64 dp, `space2` vertical and `space4` side
 * padding. The name ellipsises inside the body column.
 */
@Composable
internal fun DebtPersonRow(row: DebtRowUi, onClick: () -> Unit) {
    // Clickable comes before padding, so the whole row, padding included, is the touch target.
    // heightIn sets only a 64 dp minimum, so taller content makes the row grow.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PersonAvatar(initial = row.initial, color = row.color)
        // weight(1f) gives the column the width left after the avatar and amount are measured.
        // This keeps the amount from being pushed off the row, and the ellipsis happens within
        // that width.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.name,
                style = MonetaTheme.typography.bodyLarge,
                color = MonetaTheme.colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When the subtitle is empty, no second Text is added, so the name sits alone and is
            // centred vertically.
            if (row.subtitle.isNotEmpty()) {
                Text(
                    text = row.subtitle,
                    style = MonetaTheme.typography.bodySmall,
                    color = MonetaTheme.colors.onSurfaceVariant,
                )
            }
        }
        // A null amount draws no trailing element. The weighted column then takes the freed width.
        row.amount?.let { Amount(it, AmountKind.Balance) }
    }
}

/**
 * The secondary-container action pill — a full-rounded row holding an 18 dp [MtIcon] + a
 * single-line `labelLarge` label, centred and tinted `onSecondaryContainer` to stay legible on
 * `secondaryContainer`.
 */
@Composable
internal fun ActionButton(
    text: String,
    icon: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    // The clickable is placed after the clip, so the press feedback stays inside the pill shape.
    // The Button role is reported to accessibility services. The height is fixed at 40 dp, while
    // the width follows the caller's modifier. When the pill is wider than its content,
    // CenterHorizontally centres the icon and label.
    Row(
        modifier = modifier
            .height(40.dp)
            .clip(MtShapes.full)
            .background(colors.secondaryContainer)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = Spacing.space3),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon(icon, size = 18.dp, tint = colors.onSecondaryContainer)
        Text(
            text = text,
            style = MonetaTheme.typography.labelLarge,
            color = colors.onSecondaryContainer,
            maxLines = 1,
        )
    }
}
