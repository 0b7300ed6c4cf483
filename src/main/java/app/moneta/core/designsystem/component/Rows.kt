/*
 * Builds the list rows used across the app's screens: a row for one operation, a dashed row for a
 * planned operation, a section header, a row for an account and a settings row with a switch. The
 * three content rows share one layout: a 40dp leading icon, a weighted middle column and an
 * end-aligned amount column. The middle column is built from the private helpers RowTitle,
 * RowSubtitle, SubtitleText and BudgetLabel, so titles and subtitles look the same in every row.
 * Two extension functions map an operation avatar or an account type to a Material icon name.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.money.Money

/** Material-icon name for this [OperationAvatar]. */
val OperationAvatar.iconName: String
    get() = when (this) {
        is OperationAvatar.Category -> icon
        // Transfer gives the same glyph that OperationRow draws in its transfer avatar. Category
        // returns its own icon field unchanged.
        OperationAvatar.Transfer -> "currency_exchange"
    }

/**
 * Operation list row: [OperationAvatar] · title + subtitle (+ optional tag chips) ·
 * amount column with an optional secondary amount.
 */
@Composable
fun OperationRow(
    title: String,
    subtitle: String,
    avatar: OperationAvatar,
    amount: Money,
    amountKind: AmountKind,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** Converted equivalent shown under the primary amount when the row is in another currency. */
    secondaryAmount: Money? = null,
    /** Textual prefix placed before the secondary amount. */
    secondaryPrefix: String = "≈",
    /** Material-icon name of a small leading icon in the subtitle. */
    subtitleIcon: String? = null,
    tags: List<TagLabel> = emptyList(),
    onLongClick: (() -> Unit)? = null,
    /** Dense lowers the minimum height and tightens vertical padding. */
    dense: Boolean = false,
) {
    // The row is made clickable before the padding is added, so the touch and ripple area covers
    // the padding too. When onLongClick is null, combinedClickable reacts to taps only. Dense
    // lowers the minimum height from 64dp to 56dp.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (dense) 56.dp else 64.dp)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = Spacing.space4, vertical = if (dense) Spacing.space1 else Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Category avatars are drawn by CategoryAvatar with their own icon and color. Transfers
        // get a neutral round box on surfaceContainerHighest.
        when (avatar) {
            is OperationAvatar.Category -> CategoryAvatar(avatar.icon, avatar.color)
            OperationAvatar.Transfer -> Box(
                Modifier
                    .size(40.dp)
                    .clip(MtShapes.full)
                    .background(MonetaTheme.colors.surfaceContainerHighest),
                contentAlignment = Alignment.Center,
            ) {
                MtIcon("currency_exchange", tint = MonetaTheme.colors.onSurfaceVariant)
            }
        }

        // weight(1f) gives the text column only the width left over by the avatar and the amount
        // column. A long title is therefore cut with an ellipsis and never pushes the amount off
        // the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            RowTitle(title)
            RowSubtitle {
                // The optional icon is 14dp high and is spaced from the text by RowSubtitle's 6dp
                // gap.
                if (subtitleIcon != null) {
                    MtIcon(subtitleIcon, size = 14.dp, tint = MonetaTheme.colors.onSurfaceVariant)
                }
                SubtitleText(subtitle)
            }
            // The chip row, and the top padding that comes with it, is added only when there is at
            // least one tag, so rows without tags keep their height.
            if (tags.isNotEmpty()) {
                ChipRow(modifier = Modifier.padding(top = Spacing.space1)) {
                    tags.forEach { tag -> MtTagChip(tag.name, tag.color) }
                }
            }
        }

        // This column has no weight, so it takes the width of its widest amount. Its end alignment
        // keeps the primary and secondary amounts flush right.
        Column(horizontalAlignment = Alignment.End) {
            Amount(
                amount,
                amountKind,
                style = MonetaTheme.amountTypography.medium.copy(lineHeight = 20.sp),
            )
            if (secondaryAmount != null) {
                // secondaryAmountText joins the prefix, "≈" by default, with the converted money.
                // The text is drawn smaller and muted so it reads as secondary to the main amount.
                AmountText(
                    text = secondaryAmountText(secondaryAmount, secondaryPrefix),
                    style = MonetaTheme.amountTypography.small.copy(lineHeight = 16.sp),
                    color = MonetaTheme.colors.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Planned operation row: 1.5dp dashed border in the planned color, a planned badge
 * in the subtitle, the amount in the planned color and optional skip/post actions.
 */
@Composable
fun PlannedOperationRow(
    title: String,
    subtitle: String,
    icon: String,
    badge: String,
    amount: Money,
    onClick: (() -> Unit)?,
    onSkip: (() -> Unit)?,
    onPost: (() -> Unit)?,
    modifier: Modifier = Modifier,
    amountKind: AmountKind = AmountKind.Expense,
    skipLabel: String = "Пропустить",
    postLabel: String = "Провести",
    /** Converted equivalent shown under the primary amount when the row is in another currency. */
    secondaryAmount: Money? = null,
    /** Dense tightens vertical padding. */
    dense: Boolean = false,
) {
    // One planned color is used for the outer border, the icon circle, the icon and the amount.
    val planned = MonetaTheme.extendedColors.planned
    // Dense halves space1 for the top and bottom inner padding. Otherwise space2 is used on both
    // sides.
    val vPad = if (dense) Spacing.space1 / 2 else Spacing.space2
    // The modifier order matters here. The first padding acts as an outer margin, clip keeps the
    // ripple inside the md shape, and the border and click area sit inside that margin. The last
    // padding insets the content from the border, with less room at the start than at the end.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space3, vertical = Spacing.space1)
            .clip(MtShapes.md)
            .dashedBorder(1.5.dp, planned, MtShapes.md)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(start = Spacing.space1, top = vPad, end = Spacing.space3, bottom = vPad),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Dashed outline without fill.
            Box(
                Modifier
                    .size(40.dp)
                    .dashedBorder(1.5.dp, planned, MtShapes.full),
                contentAlignment = Alignment.Center,
            ) {
                // The icon inside the dashed circle is tinted in the planned color.
                MtIcon(icon, tint = planned)
            }
            Column(modifier = Modifier.weight(1f)) {
                RowTitle(title)
                RowSubtitle {
                    // The badge comes before the subtitle text, separated by RowSubtitle's 6dp
                    // gap.
                    PlannedBadge(badge)
                    SubtitleText(subtitle)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // The color argument replaces the amountKind color, so expense and income amounts
                // both appear in the planned color.
                Amount(amount, amountKind, color = planned)
                if (secondaryAmount != null) SecondaryAmount(secondaryAmount)
            }
        }
        // The action row is added only when at least one callback is present. A row with neither
        // callback keeps its compact height.
        if (onSkip != null || onPost != null) {
            // spacedBy with Alignment.End packs the buttons against the right edge. If only one
            // button is present, it still sits at the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = Spacing.space1),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                if (onSkip != null) {
                    MtButton(skipLabel, onSkip, variant = ButtonVariant.Text)
                }
                // The post action uses the Planned variant with a check icon, which sets it apart
                // from the plain text skip button.
                if (onPost != null) {
                    MtButton(
                        postLabel,
                        onPost,
                        variant = ButtonVariant.Planned,
                        icon = "check",
                    )
                }
            }
        }
    }
}

/**
 * Section header above a list group: an optional leading icon and a one-line title
 * on the left, an optional [trailing] text on the right. [planned] renders the header
 * in the planned color with a leading `event_repeat` icon unless [icon] is given.
 */
@Composable
fun ListHeader(
    title: String,
    modifier: Modifier = Modifier,
    /** Optional leading Material icon shown before the title. */
    icon: String? = null,
    /** Tints the leading icon; [Color.Unspecified] inherits the resolved title color. */
    iconTint: Color = Color.Unspecified,
    trailing: String? = null,
    planned: Boolean = false,
) {
    val colors = MonetaTheme.colors
    val headerColor = if (planned) MonetaTheme.extendedColors.planned else colors.onSurface
    // An explicit icon always wins. Otherwise a planned header gets "event_repeat" and a normal
    // header gets none: planned=true with icon=null gives "event_repeat", and planned=false with
    // icon=null shows no icon.
    val leadingIcon = icon ?: if (planned) "event_repeat" else null
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = Spacing.space4,
                top = Spacing.space4,
                end = Spacing.space4,
                bottom = Spacing.space1,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leadingIcon != null) {
                // The icon is 18dp high. An iconTint that is not Unspecified overrides the header
                // color.
                MtIcon(
                    leadingIcon,
                    size = 18.dp,
                    tint = if (iconTint != Color.Unspecified) iconTint else headerColor,
                )
            }
            // The title lives in the weighted inner row, so it is the part that ellipsizes. The
            // trailing text keeps its full width.
            Text(
                title,
                color = headerColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MonetaTheme.typography.titleSmall,
            )
        }
        if (trailing != null) {
            // softWrap=false keeps the trailing sum on one line. Its line height is taken from
            // titleSmall so that it and the title, which use different styles, have the same
            // height and center together. A planned header draws the trailing text in the planned
            // color too, and a normal header draws it muted.
            Text(
                text = withCurrencyGlyphs(trailing),
                color = if (planned) headerColor else colors.onSurfaceVariant,
                softWrap = false,
                maxLines = 1,
                style = MonetaTheme.amountTypography.small.copy(
                    lineHeight = MonetaTheme.typography.titleSmall.lineHeight,
                ),
            )
        }
    }
}

/**
 * Account list row: 40dp round leading icon · name + subtitle · balance with an
 * optional converted equivalent.
 */
@Composable
fun AccountRow(
    name: String,
    subtitle: String,
    icon: String,
    balance: Money,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    /** Shown under the balance in a second currency (a converted sum). null — omitted. */
    convertedBalance: Money? = null,
    /** Secondary label shown before [subtitle]. */
    budgetLabel: String? = null,
) {
    val colors = MonetaTheme.colors
    // As in OperationRow, the click is applied before the padding so the whole padded row reacts
    // to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon circle uses surfaceContainerHigh, one step lighter than the transfer avatar's
        // surfaceContainerHighest.
        Box(
            Modifier
                .size(40.dp)
                .clip(MtShapes.full)
                .background(colors.surfaceContainerHigh),
            contentAlignment = Alignment.Center,
        ) {
            MtIcon(icon, tint = colors.onSurfaceVariant)
        }
        Column(modifier = Modifier.weight(1f)) {
            RowTitle(name)
            RowSubtitle {
                // The budget label, when present, comes before the subtitle on the same line.
                if (budgetLabel != null) {
                    BudgetLabel(budgetLabel)
                }
                SubtitleText(subtitle)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Balances always use AmountKind.Balance. The converted sum, when given, appears below
            // in the shared secondary style.
            Amount(balance, AmountKind.Balance)
            if (convertedBalance != null) SecondaryAmount(convertedBalance)
        }
    }
}

/** Material-icon name for a [AccountType]. */
fun AccountType.iconName(): String = when (this) {
    // The when is an expression over an enum with no else branch, so adding an AccountType
    // constant will not compile until it is mapped here.
    AccountType.CASH -> "payments"
    AccountType.CARD -> "credit_card"
    AccountType.BANK_ACCOUNT -> "account_balance"
    AccountType.DEPOSIT -> "savings"
    AccountType.LOAN -> "credit_score"
}

/**
 * Draws a single-line, ellipsized bodyLarge title. Every content row in this file uses it for its
 * first line.
 */
@Composable
private fun RowTitle(title: String) {
    Text(
        title,
        color = MonetaTheme.colors.onSurface,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MonetaTheme.typography.bodyLarge,
    )
}

/**
 * Lays out the subtitle's parts in a row with 6dp gaps, centered vertically. Callers put any icon,
 * badge or label before SubtitleText.
 */
@Composable
private fun RowSubtitle(content: @Composable () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
    }
}

/**
 * Passes the text through withCurrencyGlyphs before drawing it. Subtitles are limited to one line
 * and end in an ellipsis when too long.
 */
@Composable
private fun SubtitleText(text: String) {
    Text(
        text = withCurrencyGlyphs(text),
        color = MonetaTheme.colors.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MonetaTheme.typography.bodySmall,
    )
}

/** Muted label before an account row's subtitle, e.g. «вне бюджета». */
@Composable
private fun BudgetLabel(text: String) {
    // The clip comes before the background so the fill follows the xs shape. The padding comes
    // after it so the fill surrounds the text.
    Text(
        text = text,
        modifier = Modifier
            .clip(MtShapes.xs)
            .background(MonetaTheme.colors.surfaceContainerHighest)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = MonetaTheme.colors.onSurfaceVariant,
        style = MonetaTheme.typography.labelSmall,
        maxLines = 1,
    )
}

/**
 * Settings row with a switch: [title] and an optional [subtitle] on the left, the switch on the
 * right. A tap anywhere on the row toggles it.
 */
@Composable
fun SwitchRow(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
) {
    // toggleable turns the whole row into one switch-role control and calls onCheckedChange with
    // the opposite of checked. This keeps row taps and accessibility actions in one place.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlike the list rows, the title and subtitle here have no line limit and wrap when long,
        // and the weighted column pushes the switch to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MonetaTheme.colors.onSurface, style = MonetaTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(subtitle, color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.bodySmall)
            }
        }
        // The row handles the toggle, so the switch itself takes no clicks.
        Switch(checked = checked, onCheckedChange = null)
    }
}
