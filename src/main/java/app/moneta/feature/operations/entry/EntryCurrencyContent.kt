/*
 * Renders the currency-mode editors of the operation entry screen and the sheet used to pick the
 * operation currency. EntryCurrencyContent draws the original amount (slot From) and the account
 * amount (slot To), with an optional source line between them. Tapping either field clears focus
 * and tells the view model which slot to edit. Focus and caret are drawn only when keypadVisible
 * is set and state.focused names that slot. The source line combines its text and links into one
 * annotated string, and CurrencySheet hands a picked code to onPick before it closes.
 */
package app.moneta.feature.operations.entry

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.AmountField
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CurrencySheetRow
import app.moneta.feature.operations.entry.logic.SourceLine

/**
 * Opened by the link that SourceLineRow appends when line.rateAm is true; LinkAnnotation.Url hands
 * it to Compose's URI handling, not to the view model.
 */
private const val RATE_AM_URL = "https://rate.am"

/**
 * Visible text of that link, appended as is without withCurrencyGlyphs, unlike the other segments
 * of the line.
 */
private const val RATE_AM_TEXT = "по данным rate.am"

/** The currency-mode editors: original amount, optional source line and account amount. */
@Composable
internal fun ColumnScope.EntryCurrencyContent(
    state: EntryUiState.Ready,
    foreign: ForeignAmountUi,
    viewModel: EntryViewModel,
    onPickCurrency: () -> Unit,
) {
    // Read once here so both click handlers can drop any existing focus before moving keypad input
    // to their slot.
    val focusManager = LocalFocusManager.current
    val original = foreign.original

    // focused and showCaret share one condition, so a hidden keypad hides both even while
    // state.focused is still From.
    AmountField(
        value = original.value,
        currency = original.currency,
        label = original.label,
        labelEnd = original.labelEnd,
        kind = original.kind,
        focused = state.keypadVisible && state.focused == AmountSlot.From,
        showCaret = state.keypadVisible && state.focused == AmountSlot.From,
        modifier = Modifier.clickable {
            // Focus is cleared before viewModel.focus so no other focused element stays active
            // while the keypad switches to this slot.
            focusManager.clearFocus()
            viewModel.focus(AmountSlot.From)
        },
        currencyContent = state.currencyChip?.let { chip ->
            @Composable {
                // Built only when state.currencyChip is non-null; otherwise currencyContent is
                // null and the field has no chip. The chip stays unselected and only opens the
                // picker; the new currency comes back through CurrencySheet's onPick.
                MtFilterChip(
                    text = chip.label,
                    selected = false,
                    onClick = onPickCurrency,
                    dropdown = true,
                )
            }
        },
    )

    // Shown only when foreign.source is non-null; its reset link calls resetAccountAmount on the
    // view model.
    foreign.source?.let { source ->
        SourceLineRow(line = source, onReset = viewModel::resetAccountAmount)
    }

    // Inside with(), value, currency and the label fields come from foreign.account. This field
    // uses slot To under the same focus rule and gets no currency chip.
    with(foreign.account) {
        AmountField(
            value = value,
            currency = currency,
            label = label,
            labelEnd = labelEnd,
            kind = kind,
            focused = state.keypadVisible && state.focused == AmountSlot.To,
            showCaret = state.keypadVisible && state.focused == AmountSlot.To,
            modifier = Modifier.clickable {
                focusManager.clearFocus()
                viewModel.focus(AmountSlot.To)
            },
        )
    }
}

/** Source-of-amount line under the original-currency field, with optional reset and rate.am links. */
@Composable
private fun SourceLineRow(
    line: SourceLine,
    onReset: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // The reset link is medium weight and not underlined, while the external link below is
    // underlined, so the two can be told apart inside one line.
    val linkStyle = TextLinkStyles(SpanStyle(color = colors.primary, fontWeight = FontWeight.Medium))
    val rateLink = TextLinkStyles(SpanStyle(color = colors.primary, textDecoration = TextDecoration.Underline))
    // Segments are joined by " · " only when present: with resetText "R" and rateAm true the
    // result is text, " · R", then " · " and the link text. With neither, only line.text is shown.
    val text = buildAnnotatedString {
        append(line.text.withCurrencyGlyphs())
        line.resetText?.let { reset ->
            append(" · ")
            // The "reset" tag needs no URL because the lambda calls onReset directly when the span
            // is tapped.
            withLink(LinkAnnotation.Clickable(tag = "reset", styles = linkStyle) { onReset() }) {
                append(reset.withCurrencyGlyphs())
            }
        }
        if (line.rateAm) {
            append(" · ")
            withLink(LinkAnnotation.Url(RATE_AM_URL, styles = rateLink)) {
                append(RATE_AM_TEXT)
            }
        }
    }
    // The icon keeps its fixed 16dp size, and weight(1f) gives the text the remaining width so a
    // long line wraps beside the icon.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon(line.icon, tint = colors.onSurfaceVariant, size = 16.dp)
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MonetaTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
    }
}

/**
 * The single-select currency sheet: avatar, currency code and caption per row, a check on the
 * current selection; tapping a row picks it and dismisses.
 */
@Composable
internal fun CurrencySheet(
    rows: List<CurrencySheetRow>,
    onPick: (CurrencyCode) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MonetaTheme.colors
    // Dismissing by swipe or scrim calls only onDismiss, so the current currency stays unchanged.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = MtShapes.sheet,
        containerColor = colors.surfaceContainerLow,
        scrimColor = colors.scrim,
    ) {
        DialogSystemBars()
        Column(Modifier.navigationBarsPadding().padding(bottom = Spacing.space4)) {
            Text(
                text = "Валюта операции",
                style = MonetaTheme.typography.titleMedium,
                color = colors.onSurface,
                modifier = Modifier.padding(horizontal = Spacing.space4),
            )
            // selectableGroup, together with Role.RadioButton on each row, exposes the rows as one
            // single-choice group for accessibility. The column scrolls, and all rows are composed
            // at once.
            Column(
                Modifier
                    .selectableGroup()
                    .verticalScroll(rememberScrollState()),
            ) {
                // onPick runs before onDismiss, so the caller has the code before the sheet
                // closes. A row's selected flag comes only from row.selected and is not changed
                // here.
                rows.forEach { row ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .selectable(
                                selected = row.selected,
                                onClick = {
                                    onPick(row.code)
                                    onDismiss()
                                },
                                role = Role.RadioButton,
                            )
                            .padding(horizontal = Spacing.space4),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Fixed 40dp circle, and maxLines = 1 keeps the avatar text on one line
                        // inside it.
                        Box(
                            Modifier
                                .size(40.dp)
                                .clip(MtShapes.full)
                                .background(colors.surfaceContainerHigh),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = row.avatar.withCurrencyGlyphs(),
                                style = MonetaTheme.typography.titleMedium,
                                color = colors.onSurface,
                                maxLines = 1,
                            )
                        }
                        Column(Modifier.weight(1f)) {
                            Text(
                                text = row.code.value,
                                style = MonetaTheme.typography.bodyLarge,
                                color = colors.onSurface,
                            )
                            Text(
                                text = row.caption,
                                style = MonetaTheme.typography.bodySmall,
                                color = colors.onSurfaceVariant,
                            )
                        }
                        // The check mark follows row.selected, the same flag passed to selectable,
                        // so the mark and the accessibility state stay in step.
                        if (row.selected) {
                            MtIcon("check", tint = colors.primary)
                        }
                    }
                }
            }
        }
    }
}
