/*
 * Renders the sheet for editing how much is allocated to one envelope for one month. The caller
 * holds the edit state: every keypad press, chip tap or clear produces a new EnvelopeEdit copy
 * through onEdit. Each recomposition then re-derives everything from edit.text.
 * AllocateEditor.valueToSave turns the text into an amount, and that amount drives the chips,
 * FreePlate and AvailableAfterLine together. The layout places the keypad to the right in low,
 * wide windows, and below the scrolling content otherwise.
 */
package app.moneta.feature.budget.ui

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.moneta.core.designsystem.component.BreakdownSheet
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.AmountField
import app.moneta.core.designsystem.component.Keypad
import app.moneta.core.designsystem.component.KeypadKey
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.feature.budget.state.AllocateEditor
import app.moneta.feature.budget.state.EditChipKind
import app.moneta.feature.budget.state.EnvelopeEditFigures
import app.moneta.feature.budget.state.EnvelopeEditor
import app.moneta.feature.budget.state.EnvelopeUi
import app.moneta.feature.budget.state.FreeEffect

import kotlinx.datetime.YearMonth
import kotlinx.datetime.minusMonth

/**
 * Side-by-side layout is used only when the window is wider than tall and its height in dp is
 * strictly below this. For example, 800×400 dp goes side-by-side, while 900×520 dp stacks the
 * keypad under the content.
 */
private val LANDSCAPE_MAX_HEIGHT = 480.dp
/**
 * Fixed keypad width in the side-by-side layout; the content column takes whatever width is left.
 */
private val LANDSCAPE_KEYPAD_WIDTH = 320.dp

/**
 * Шторка правки суммы, распределённой в конверт за месяц.
 * Содержит поле суммы, chip'ы быстрых значений, плашку с влиянием на «Свободно»,
 * строку «Доступно после правки» и клавиатуру.
 *
 * Готовая сумма показывается в поле ввода; [onSave] вызывается только когда
 * [AllocateEditor.valueToSave] вернул значение.
 */
@Composable
fun EnvelopeEditSheet(
    envelope: EnvelopeUi,
    month: YearMonth,
    free: Money,
    lastMonthSpent: Money?,
    edit: EnvelopeEdit,
    onEdit: (EnvelopeEdit) -> Unit,
    onOpenBreakdown: () -> Unit,
    onSave: (Money) -> Unit,
) {
    // The sheet's currency comes from free. Both the minor-unit scale used for parsing and the
    // Money passed to onSave derive from it.
    val currency = free.currency
    // The same minor value is passed to every AllocateEditor call and to AmountExpression, so
    // parsing, seeding and display all use one scale.
    val minor = CurrencyMinorUnits.of(currency)
    // Computed once per recomposition and shared by the chips, the free effect, the formula and
    // the available-after amount, so all previews agree.
    val fig = EnvelopeEditFigures.of(envelope, free, lastMonthSpent)
    // typed is null when the text does not yield a saveable value. Confirm then does nothing,
    // because onDone only calls onSave through typed?.let.
    val typed = AllocateEditor.valueToSave(edit.text, minor)
    // Previews fall back to the pre-edit amount while the text gives no value. If was is 5 000
    // minor units and the text yields null, the plate and the line are computed for 5 000.
    val effective = typed ?: fig.was.amountMinor
    val colors = MonetaTheme.colors
    // Chips are built for the previous month and receive typed, which may be null.
    val chips = EnvelopeEditor.chips(fig, month.minusMonth(), typed)
    // containerSize is in pixels. Its height is converted to dp so it can be compared with
    // LANDSCAPE_MAX_HEIGHT.
    val windowSize = LocalWindowInfo.current.containerSize
    val screenH = with(LocalDensity.current) { windowSize.height.toDp() }

    // Общее content-тело шторки (header + amount + chips + effect-plate + assist-line).
    // Keypad рендерится отдельно — в правой колонке side-by-side landscape-режима,
    // либо ниже контента.
    val content: @Composable () -> Unit = {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = Spacing.space4,
                        end = Spacing.space4,
                        bottom = Spacing.space3,
                    ),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Header row: the envelope's avatar, then its name and the month on one line,
            // ellipsized if too long.
            CategoryAvatar(
                icon = envelope.visual.icon,
                color = envelope.visual.color,
                size = 32.dp,
                iconSize = 18.dp,
            )
            Text(
                text = "${envelope.name} · ${RuDates.nominative(month)}",
                style = MonetaTheme.typography.titleMedium,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.space3),
            modifier = Modifier.padding(horizontal = Spacing.space4),
        ) {
            // Shows the raw text rendered by AmountExpression, not typed. What the user entered
            // stays visible even when it does not yet give a saveable value.
            AmountField(
                value = AmountExpression(edit.text, minor).display(),
                currency = "${currencySymbol(currency)} $currency",
                label = "Распределено в ${RuDates.nominative(month)}",
                labelEnd = "было ${formatAmount(fig.was, AmountSign.Auto)}",
                focused = true,
            )

            // The FlowRow is left out entirely when there are no chips, so the Column's spacedBy
            // adds no gap for an empty child.
            if (chips.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Tapping a chip replaces the text with the chip's seeded value and sets fresh
                    // = true. The next keypad press passes that flag to AllocateEditor.press.
                    // Chips are never shown as selected.
                    chips.forEach { chip ->
                        MtFilterChip(
                            text = chip.label,
                            selected = false,
                            onClick = {
                                onEdit(edit.copy(text = AllocateEditor.seed(chip.value, minor), fresh = true))
                            },
                            dropdown = true,
                            icon = chipIcon(chip.kind),
                        )
                    }
                }
            }

            // The plate describes the effect of the effective amount, so it updates live as the
            // user types.
            FreePlate(EnvelopeEditor.freeEffect(fig, effective))
        }

        AvailableAfterLine(
            formula = EnvelopeEditor.formula(fig, effective),
            value = EnvelopeEditor.availableAfter(fig, effective),
            onClick = onOpenBreakdown,
        )
    }

    // The keypad lambdas are remembered with edit among their keys, so they are rebuilt whenever
    // the edit changes and never act on a stale text. Each key press passes the current fresh flag
    // into press and then resets fresh to false. Clear empties the text and also resets fresh.
    val keypadBlock: @Composable (Modifier) -> Unit = { modifier ->
        Keypad(
            onKey = remember(onEdit, edit, minor) {
                { key: KeypadKey ->
                    onEdit(edit.copy(text = AllocateEditor.press(edit.text, key, edit.fresh, minor), fresh = false))
                }
            },
            onDone = remember(typed, onSave, currency) { { typed?.let { onSave(Money(it, currency)) } } },
            onClear = remember(onEdit, edit) { { onEdit(edit.copy(text = "", fresh = false)) } },
            doneContentDescription = "Сохранить сумму",
            modifier = modifier,
        )
    }

    // Compared in pixels, which is valid because width and height share the same unit.
    val isLandscape = windowSize.width > windowSize.height
    BreakdownSheet {
        if (isLandscape && screenH < LANDSCAPE_MAX_HEIGHT) {
            // Низкое широкое окно: контент слева со скроллом, keypad справа фиксированной ширины.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the content whatever width remains after the 320 dp keypad, and
                // the content scrolls on its own.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    content()
                }
                keypadBlock(
                    Modifier
                        .width(LANDSCAPE_KEYPAD_WIDTH)
                        .padding(end = Spacing.space4),
                )
            }
        } else {
            // With fill = false, short content takes only its own height. Tall content is capped
            // at the remaining space and scrolls, so the keypad below always stays visible.
            Column(
                // Контент скроллится, keypad остаётся внизу.
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
            ) {
                content()
            }
            keypadBlock(Modifier.padding(start = Spacing.space4, top = Spacing.space4, end = Spacing.space4))
        }
    }
}

/**
 * Maps each chip kind to an icon name. The when is exhaustive, so adding an EditChipKind entry
 * will not compile until it is mapped here. ReturnRest and CloseFreeMinus share one icon.
 */
private fun chipIcon(kind: EditChipKind): String = when (kind) {
    EditChipKind.LastMonth -> "history"
    EditChipKind.AsWas -> "undo"
    EditChipKind.CoverOverspending -> "add"
    EditChipKind.ReturnRest,
    EditChipKind.CloseFreeMinus,
    -> "output"
}

/** «Что случится со Свободными» после сохранения; нехватка показывается в цветах ошибки. */
@Composable
private fun FreePlate(effect: FreeEffect) {
    val colors = MonetaTheme.colors
    // Only the Short variant switches to error colours, for both the surface and the text. The
    // other three variants stay neutral.
    val isShort = effect is FreeEffect.Short
    val tint = if (isShort) colors.onErrorContainer else colors.onSurface
    val iconTint = colors.onSurfaceVariant
    // Take and Return titles use AmountSign.None because the wording already gives the direction.
    // Balances shown in subtitles use AmountSign.Auto so that a negative free balance keeps its
    // sign.
    val (icon, title, subtitle) = when (effect) {
        is FreeEffect.Unchanged -> Triple(
            "account_balance_wallet",
            "Сумма не менялась",
            "Свободно ${formatAmount(effect.before, AmountSign.Auto)}",
        )
        is FreeEffect.Take -> Triple(
            "input",
            "Из Свободных уйдёт ${formatAmount(effect.amount, AmountSign.None)}",
            freeChange(effect),
        )
        is FreeEffect.Return -> Triple(
            "output",
            "В Свободные вернётся ${formatAmount(effect.amount, AmountSign.None)}",
            freeChange(effect),
        )
        is FreeEffect.Short -> Triple(
            "error",
            "Свободных не хватает ${formatAmount(effect.missing, AmountSign.None)}",
            "Сохранить можно — Свободно станет ${formatAmount(effect.after, AmountSign.Auto)}",
        )
    }
    val shape = MtShapes.md
    val surface = if (isShort) colors.errorContainer else colors.surfaceContainerHigh
    // The Polite live region lets accessibility services announce the plate's new text after each
    // keystroke without interrupting current speech.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(surface)
            .padding(horizontal = Spacing.space3, vertical = 10.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            // The icon takes the error tint only in the Short case; otherwise it uses
            // onSurfaceVariant, unlike the neutral title.
            MtIcon(
                name = icon,
                size = 20.dp,
                tint = if (isShort) tint else iconTint,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                text = withCurrencyGlyphs(title),
                style = MonetaTheme.typography.bodyMedium.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp,
                ),
                color = tint,
            )
            // The subtitle reuses the title tint at 85% alpha, so in the Short case it stays
            // within the error palette.
            Text(
                text = withCurrencyGlyphs(subtitle),
                style = MonetaTheme.typography.bodySmall.copy(fontSize = 12.sp, lineHeight = 16.sp),
                color = tint.copy(alpha = 0.85f),
            )
        }
    }
}

/**
 * Shared by Take and Return to show the free balance before and after the save, joined by an
 * arrow.
 */
private fun freeChange(effect: FreeEffect): String =
    "Свободно: ${formatAmount(effect.before, AmountSign.Auto)} → ${formatAmount(effect.after, AmountSign.Auto)}"

/**
 * Строка «Доступно после правки»: формула и итоговая сумма.
 * Нажатие на строку открывает расшифровку конверта.
 */
@Composable
private fun AvailableAfterLine(formula: String, value: Money, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    val ext = MonetaTheme.extendedColors
    // The first padding sits outside the clickable area. The second sits inside it, so the
    // horizontal and vertical insets are part of the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = Spacing.space2)
            .clickable(
                onClickLabel = "Открыть расшифровку конверта",
                onClick = onClick,
            )
            .padding(horizontal = Spacing.space4, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            MtIcon(
                name = "account_balance_wallet",
                size = 20.dp,
                tint = colors.onSurfaceVariant,
            )
        }
        // weight(1f) pushes the amount and the chevron to the end of the row; the amount itself
        // never wraps.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = "Доступно после правки",
                style = MonetaTheme.typography.bodyMedium,
                color = colors.onSurface,
            )
            // Формула с моноширинными цифрами.
            Text(
                text = formula,
                style = MonetaTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum"),
                color = colors.onSurfaceVariant,
            )
        }
        // Сумма окрашена по знаку: плюс — budgetOk, минус — budgetOver, ноль — нейтрально.
        Text(
            text = withCurrencyGlyphs(formatAmount(value, AmountSign.Auto)),
            style = MonetaTheme.amountTypography.small.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 20.sp,
            ),
            color = when {
                value.amountMinor > 0L -> ext.budgetOk
                value.amountMinor < 0L -> ext.budgetOver
                else -> colors.onSurfaceVariant
            },
            maxLines = 1,
            softWrap = false,
        )
        // The chevron hints that tapping the row opens the breakdown through onClick.
        MtIcon(
            name = "chevron_right",
            size = 20.dp,
            tint = colors.onSurfaceVariant,
        )
    }
}
