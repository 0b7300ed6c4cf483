/*
 * Draws the budget screen widgets in Compose: a card showing the unassigned amount, envelope rows
 * with an optional note and goal slot, a goal progress track, group headers and the parts of a
 * breakdown bottom sheet. Every widget reads its colours, shapes and type styles from MonetaTheme.
 * Amounts go through formatAmount: summaries use AmountSign.Auto and breakdown lines use Explicit.
 * Tone choices mostly depend on whether amountMinor is positive, zero or negative. BreakdownSheet
 * only supplies the container and handle, so callers place the header, lines, sum and alert inside
 * its content. Lines and sum reserve the same 24dp icon slot and 20dp chevron slot, so their
 * amounts fall into one column.
 */
package app.moneta.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.Money

/**
 * Плашка «Свободно для распределения».
 *
 * Цвет — по знаку суммы:
 *  - положительный → `primaryContainer`;
 *  - ноль → нейтральный `surfaceContainerLow`;
 *  - отрицательный → `errorContainer`.
 *
 * Два кейса подписи:
 *  - положительный или ноль: «Свободно для распределения»;
 *  - отрицательный: «Распределено больше, чем есть».
 *
 * [negativeHint] показывается только при отрицательной сумме.
 */
@Composable
fun ToAssign(
    amount: Money,
    caption: String,
    onAmountClick: () -> Unit,
    onAssign: () -> Unit,
    modifier: Modifier = Modifier,
    label: String = "Свободно для распределения",
    assignLabel: String = "Распределить",
    negativeLabel: String = "Распределено больше, чем есть",
    negativeHint: String? = null,
) {
    // The tone pair is chosen once from the sign of amountMinor and reused for all texts and the
    // amount below, so the text always matches its container; for example, amountMinor = -500
    // picks errorContainer with onErrorContainer.
    val colorScheme = MonetaTheme.colors
    val (container, onContainer) = when {
        amount.amountMinor > 0L -> colorScheme.primaryContainer to colorScheme.onPrimaryContainer
        amount.amountMinor == 0L -> colorScheme.surfaceContainerLow to colorScheme.onSurface
        else -> colorScheme.errorContainer to colorScheme.onErrorContainer
    }
    // clip comes before background so the colour fills only the rounded lg shape, and padding
    // comes last so the spacing sits inside the coloured area.
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.space1),
        modifier =
            modifier
                .fillMaxWidth()
                .clip(MtShapes.lg)
                .background(container)
                .padding(Spacing.space4),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            verticalAlignment = Alignment.Top,
        ) {
            // Only a strictly negative amount swaps the heading; zero keeps the regular label,
            // which matches the neutral tone chosen above.
            Text(
                text = if (amount.amountMinor < 0) negativeLabel else label,
                color = onContainer,
                style = MonetaTheme.typography.labelMedium,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = caption,
                color = onContainer,
                style = MonetaTheme.typography.labelMedium,
            )
        }
        // Tapping the amount calls onAmountClick, which is separate from the button's onAssign;
        // Auto leaves the sign rendering to formatAmount.
        AmountWithChevron(
            text = formatAmount(amount, AmountSign.Auto),
            style = MonetaTheme.amountTypography.large,
            color = onContainer,
            onClick = onAmountClick,
        )
        // The hint needs both a negative amount and a non-null text: with -500 and no hint nothing
        // extra is drawn, and with a positive amount a supplied hint is ignored.
        if (amount.amountMinor < 0 && negativeHint != null) {
            Text(
                text = withCurrencyGlyphs(negativeHint),
                color = onContainer,
                style = MonetaTheme.typography.bodySmall,
            )
        }
        // Кнопка «Распределить» скрыта, когда сумма равна нулю
        if (amount.amountMinor != 0L) {
            // This row is reached for positive and negative amounts alike, and both call the same
            // onAssign; its top padding adds to the column's space1 gap.
            Row(modifier = Modifier.padding(top = Spacing.space2)) {
                MtButton(
                    text = assignLabel,
                    onClick = onAssign,
                    icon = "input",
                )
            }
        }
    }
}

/**
 * Сумма с шевроном `chevron_right`. При заданном [onClick] весь ряд
 * кликабелен (роль кнопки), с ripple в форме `MtShapes.xs`.
 */
@Composable
fun AmountWithChevron(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // With onClick set, clip precedes clickable so the ripple is bounded by the xs shape; with
    // null, the empty Modifier leaves the row without click handling or a button role.
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            modifier.then(
                if (onClick != null) Modifier.clip(MtShapes.xs).clickable(onClick = onClick, role = Role.Button) else Modifier,
            ),
    ) {
        AmountText(text = text, style = style, color = color)
        // The chevron keeps onSurfaceVariant whatever color is passed, so only the amount takes
        // the caller's tone.
        MtIcon(
            name = "chevron_right",
            size = 20.dp,
            tint = MonetaTheme.colors.onSurfaceVariant,
        )
    }
}

/**
 * Строка конверта: цветной аватар по [color], название, под ним [caption],
 * справа — доступная сумма [available] в семантическом цвете (ноль —
 * нейтральный) и необязательный шеврон ([chevron]). Ниже — необязательная
 * [note] с иконкой по [EnvelopeNoteKind] и слот цели [goal].
 */
@Composable
fun EnvelopeRow(
    name: String,
    icon: String,
    color: CategoryColor,
    caption: String,
    available: Money,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    note: EnvelopeNote? = null,
    goal: (@Composable () -> Unit)? = null,
    chevron: Boolean = true,
) {
    val colors = MonetaTheme.colors
    val extended = MonetaTheme.extendedColors
    // This is the same three-way sign split as ToAssign but uses extended budget colours, so
    // negative balances read as overspent in the list.
    val availableColor =
        when {
            available.amountMinor > 0L -> extended.budgetOk
            available.amountMinor == 0L -> colors.onSurfaceVariant
            else -> extended.budgetOver
        }
    // A zero balance is drawn at Medium weight and any non-zero balance at SemiBold, so empty
    // envelopes look lighter than funded or overdrawn ones.
    val amountWeight = if (available.amountMinor == 0L) FontWeight.Medium else FontWeight.SemiBold
    // gap is the row spacing and is reused in the note's start and end padding below, so changing
    // it moves all three together.
    val gap = 10.dp
    // Ширина блока суммы с шевроном: на неё строка обстановки отступает справа
    var amountBlockWidth by remember { mutableIntStateOf(0) }
    // clickable comes before padding, so the whole row including its padding is the tap target.
    Column(
        // Содержимое центрируется по вертикали внутри минимальной высоты 56dp
        verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable(onClick = onClick)
                .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CategoryAvatar(
                icon = icon,
                color = color,
                size = 32.dp,
                iconSize = 18.dp,
            )
            // weight(1f) gives the name and caption all the width left after the avatar and the
            // amount block; both ellipsize on one line instead of pushing the amount out.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = name,
                    color = colors.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style =
                        MonetaTheme.typography.bodyLarge.copy(
                            fontWeight = FontWeight.Medium,
                            lineHeight = 22.sp,
                        ),
                )
                // The tnum feature requests tabular figures, so digits in captions take equal
                // widths and line up across rows.
                Text(
                    text = withCurrencyGlyphs(caption),
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MonetaTheme.typography.bodySmall.copy(
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
            // onSizeChanged reports the block's pixel width after layout; writing it into
            // remembered state triggers a recomposition in which the note row reserves that width.
            // On the first frame the value is still 0, so the note gets only gap as end padding.
            Row(
                modifier =
                    Modifier.onSizeChanged {
                        amountBlockWidth = it.width
                    },
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AmountText(
                    text = formatAmount(available, AmountSign.Auto),
                    color = availableColor,
                    style =
                        MonetaTheme.amountTypography.medium.copy(
                            fontWeight = amountWeight,
                            fontSize = 18.sp,
                        ),
                )
                // Hiding the chevron narrows the measured block, so the note row gets
                // correspondingly less end padding.
                if (chevron) {
                    MtIcon(
                        name = "chevron_right",
                        size = 20.dp,
                        tint = colors.onSurfaceVariant,
                    )
                }
            }
        }
        // Левый отступ — до текста названия (аватар 32 + gap)
        val goalModifier = Modifier.padding(start = 32.dp + gap)
        if (note != null) {
            // Справа — отступ на ширину блока суммы
            val density = LocalDensity.current
            // The stored width is in pixels and is converted with the current density; for
            // example, 180px at density 3 gives 60dp, plus the 10dp gap makes 70dp, so the note
            // stops before the amount column.
            val noteEndPadding = with(density) { amountBlockWidth.toDp() } + gap
            // Because this when is used as an expression, it must cover every EnvelopeNoteKind,
            // and a new kind needs a branch here; each branch pairs an icon with a tone that is
            // used for both icon and text.
            val (noteIcon, noteColor) =
                when (note.kind) {
                    EnvelopeNoteKind.Planned -> "event_repeat" to extended.planned
                    EnvelopeNoteKind.Warning -> "warning" to extended.budgetWarn
                    EnvelopeNoteKind.Overspent -> "error" to extended.budgetOver
                }
            // goalModifier already carries the 42dp start indent (32 + 10), and the end padding is
            // chained after it.
            Row(
                modifier = goalModifier.padding(end = noteEndPadding),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                MtIcon(
                    name = noteIcon,
                    size = 14.dp,
                    tint = noteColor,
                )
                Text(
                    text = withCurrencyGlyphs(note.text),
                    color = noteColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style =
                        MonetaTheme.typography.bodySmall.copy(
                            fontFeatureSettings = "tnum",
                        ),
                )
            }
        }
        // The goal slot gets only the start indent, not the end padding, so its content can extend
        // under the amount column.
        if (goal != null) Box(goalModifier) { goal() }
    }
}

/**
 * Индикатор цели под строкой задания: тонкая дорожка `progress` (ограничена
 * диапазоном 0..1) и подпись [caption] справа. Заливка — `budgetOk`.
 */
@Composable
fun EnvelopeGoal(
    progress: Float,
    caption: String,
    modifier: Modifier = Modifier,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.fillMaxWidth(),
    ) {
        // The weighted track takes all the width left after the caption; clip(full) rounds both
        // ends and also clips the fill drawn inside.
        Box(
            modifier =
                Modifier
                    .weight(1f)
                    .height(4.dp)
                    .clip(MtShapes.full)
                    .background(MonetaTheme.colors.surfaceContainerHighest),
        ) {
            // fillMaxWidth takes a fraction of the track width after clamping: 0.25 fills a
            // quarter, 1.4 fills it fully and -0.2 draws nothing. The fill starts at the left
            // because Box places content top-start by default.
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth(progress.coerceIn(0f, 1f))
                        .height(4.dp)
                        .background(MonetaTheme.extendedColors.budgetOk),
            )
        }
        Text(
            text = withCurrencyGlyphs(caption),
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodySmall,
        )
    }
}

/**
 * Заголовок группы в списке заданий: слева — название группы (`onSurface`,
 * `titleSmall`) и необязательная [icon], справа — [trailing]
 * (`onSurfaceVariant`).
 */
@Composable
fun EnvelopeGroupHeader(
    name: String,
    trailing: String,
    modifier: Modifier = Modifier,
    icon: String? = null,
) {
    val colors = MonetaTheme.colors
    // Top is only the fallback; both children opt into alignByBaseline, so the trailing text sits
    // on the same baseline as the group name.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.Top,
        modifier =
            modifier
                .fillMaxWidth()
                .padding(start = Spacing.space4, end = Spacing.space4, top = Spacing.space4, bottom = Spacing.space1),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f).alignByBaseline(),
        ) {
            // weight(1f, fill = false) lets a long name shrink into the space left but keeps a
            // short one at its natural width, so the icon follows directly after the name.
            Text(
                text = name,
                color = colors.onSurface,
                style = MonetaTheme.typography.titleSmall,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (icon != null) {
                MtIcon(
                    name = icon,
                    size = 18.dp,
                    tint = colors.onSurfaceVariant,
                )
            }
        }
        // softWrap = false with maxLines = 1 keeps the trailing text on one line; because it is
        // unweighted, it is measured first and the weighted group gets the remaining width.
        Text(
            text = withCurrencyGlyphs(trailing),
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.labelMedium.copy(fontFeatureSettings = "tnum"),
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.alignByBaseline(),
        )
    }
}

/**
 * Контейнер нижнего листа разбивки — хват сверху + тональный
 * `surfaceContainerLow`.
 */
@Composable
fun BreakdownSheet(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // clip precedes background so the sheet colour follows MtShapes.sheet, and the vertical
    // padding lies inside that colour.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(MtShapes.sheet)
                .background(MonetaTheme.colors.surfaceContainerLow)
                .padding(top = Spacing.space2, bottom = Spacing.space4),
    ) {
        // The handle is 32x4dp and centred by align; alpha applies before clip and background, so
        // the outline colour is drawn at half opacity.
        Box(
            modifier =
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(bottom = Spacing.space3)
                    .size(width = 32.dp, height = 4.dp)
                    .alpha(0.5f)
                    .clip(MtShapes.full)
                    .background(MonetaTheme.colors.outline),
        )
        // content runs in the same ColumnScope after the handle, so the caller's items stack below
        // it and can use column modifiers.
        content()
    }
}

/**
 * Заголовок разбивки: подпись [title] и под ней крупно общая сумма [total].
 * [color] — тон суммы; `Color.Unspecified` (по умолчанию) — `onSurface`.
 */
@Composable
fun BreakdownHeader(
    title: String,
    total: Money,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    val colors = MonetaTheme.colors
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = modifier.fillMaxWidth().padding(horizontal = Spacing.space4),
    ) {
        Text(
            text = withCurrencyGlyphs(title),
            color = colors.onSurfaceVariant,
            style = MonetaTheme.typography.bodyMedium,
        )
        // Color.Unspecified means no override here; any other colour replaces onSurface.
        AmountText(
            text = formatAmount(total, AmountSign.Auto),
            style = MonetaTheme.amountTypography.large,
            color = if (color != Color.Unspecified) color else colors.onSurface,
            modifier = Modifier.padding(bottom = Spacing.space2),
        )
    }
}

/**
 * Строка разбивки: иконка, название [title] (+ необязательная [caption]) и
 * сумма со знаком (`AmountSign.Explicit`). [planned] красит иконку и сумму в
 * `extendedColors.planned`. [onClick] делает строку кликабельной и добавляет
 * шеврон. [amountColor] — тон суммы; `Color.Unspecified` (по умолчанию) —
 * `onSurface` либо `planned`.
 */
@Composable
fun BreakdownLine(
    icon: String,
    title: String,
    amount: Money,
    modifier: Modifier = Modifier,
    caption: String? = null,
    onClick: (() -> Unit)? = null,
    planned: Boolean = false,
    amountColor: Color = Color.Unspecified,
) {
    val colors = MonetaTheme.colors
    // Clickability is added before padding so the padded area responds to taps; without onClick
    // the row has no click handling.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            modifier
                .fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = Spacing.space4, vertical = 6.dp),
    ) {
        // The icon sits in a fixed 24dp box so titles line up even if the icons differ;
        // BreakdownSum reserves the same 24dp.
        Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            MtIcon(
                name = icon,
                size = 20.dp,
                tint = if (planned) MonetaTheme.extendedColors.planned else colors.onSurfaceVariant,
            )
        }
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
            Text(
                text = withCurrencyGlyphs(title),
                color = colors.onSurface,
                style = MonetaTheme.typography.bodyMedium,
            )
            if (caption != null) {
                Text(
                    text = withCurrencyGlyphs(caption),
                    color = colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                )
            }
        }
        // The amount colour follows a precedence: an explicit amountColor wins, then planned, then
        // onSurface. For example, planned = true with a red amountColor gives red, while the icon
        // still uses the planned colour.
        AmountText(
            text = formatAmount(amount, AmountSign.Explicit),
            style = MonetaTheme.amountTypography.small.copy(fontSize = 14.sp, lineHeight = 20.sp),
            color =
                when {
                    amountColor != Color.Unspecified -> amountColor
                    planned -> MonetaTheme.extendedColors.planned
                    else -> colors.onSurface
                },
        )
        // Без шеврона — пустое место шириной шеврона
        if (onClick != null) {
            MtIcon(name = "chevron_right", size = 20.dp, tint = colors.onSurfaceVariant)
        } else {
            // 20dp equals the chevron's size, so amounts in clickable and non-clickable lines end
            // at the same x position.
            Spacer(Modifier.width(20.dp))
        }
    }
}

/**
 * Итоговая строка разбивки: разделитель сверху, подпись [label] и сумма
 * [amount]. Отступы повторяют слоты иконки и шеврона [BreakdownLine].
 * [color] — тон суммы; `Color.Unspecified` (по умолчанию) — `onSurface`.
 */
@Composable
fun BreakdownSum(
    label: String,
    amount: Money,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
) {
    val colors = MonetaTheme.colors
    // The top padding sits above the divider and separates it from the preceding lines.
    Column(
        verticalArrangement = Arrangement.Top,
        modifier = modifier.fillMaxWidth().padding(top = 6.dp),
    ) {
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.outlineVariant),
        )
        // The horizontal padding and 10dp spacing copy BreakdownLine, so together with the spacers
        // this amount lands under the line amounts.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = Spacing.space4, end = Spacing.space4, top = 10.dp),
        ) {
            // This spacer takes the place of BreakdownLine's 24dp icon box so the label starts
            // where line titles start.
            Spacer(Modifier.width(24.dp))
            Text(
                text = label,
                color = colors.onSurface,
                style = MonetaTheme.typography.titleSmall,
                modifier = Modifier.weight(1f),
            )
            // Uses Auto rather than BreakdownLine's Explicit sign, and SemiBold weight to mark the
            // total.
            AmountText(
                text = formatAmount(amount, AmountSign.Auto),
                style =
                    MonetaTheme.amountTypography.small.copy(
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                color = if (color != Color.Unspecified) color else colors.onSurface,
            )
            Spacer(Modifier.width(20.dp)) // слот шеврона
        }
    }
}

/**
 * Полоса-предупреждение на `errorContainer`: иконка [icon] (по умолчанию
 * `error`) и текст [text] в `onErrorContainer`.
 */
@Composable
fun BreakdownAlert(
    text: String,
    modifier: Modifier = Modifier,
    icon: String = "error",
) {
    val colors = MonetaTheme.colors
    // The horizontal padding before clip acts as an outer margin, while the space3 padding after
    // background is the inner padding of the coloured band.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        verticalAlignment = Alignment.Top,
        modifier =
            modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.space4)
                .clip(MtShapes.md)
                .background(colors.errorContainer)
                .padding(Spacing.space3),
    ) {
        // Top alignment keeps the icon beside the first line when the text wraps, since the text
        // has no line limit.
        MtIcon(
            name = icon,
            size = 18.dp,
            tint = colors.onErrorContainer,
        )
        Text(
            text = withCurrencyGlyphs(text),
            color = colors.onErrorContainer,
            style = MonetaTheme.typography.bodySmall,
        )
    }
}
