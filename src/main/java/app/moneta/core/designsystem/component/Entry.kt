/*
 * Stateless Compose building blocks for money-entry screens: an amount display with focus and
 * error rings, a rate row with a swap button, two on-screen keypads, a category picker grid, and
 * form rows for links, tags and text input. Values arrive as parameters and user actions leave
 * through callbacks, such as KeypadKey and CalcKey events, onSelect and onClick. Keypad keys are
 * built from DigitKey or CalcDigit, then TextKey, then Key, which draws the styled, clickable
 * cell. Two composition locals are shared: CalcKeypad sets LocalKeysFillHeight for every Key below
 * it, and FieldGroup sets LocalInFieldGroup so FieldRow drops its grey border, side padding and
 * 4dp of height.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.semantics.Role
import app.moneta.core.designsystem.icon.MtIcon
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material3.Icon
import androidx.compose.foundation.combinedClickable
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import app.moneta.core.designsystem.theme.CategoryColor
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.geometry.Size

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
    // Theme colours are read once here; ext supplies the expense and income amount colours used
    // for the kind switch below.
    val colors = MonetaTheme.colors
    val ext = MonetaTheme.extendedColors
    // Compact: smaller hero type (32sp on a 40sp line).
    val amountStyle = if (compact) {
        // copy keeps every other hero attribute. The "pnum" OpenType feature requests proportional
        // figures, so digits take their natural widths instead of a fixed column width.
        MonetaTheme.amountTypography.hero.copy(
            fontSize = 32.sp,
            lineHeight = 40.sp,
            fontFeatureSettings = "pnum",
        )
    } else {
        // The non-compact path keeps the hero size and line height and only switches on
        // proportional figures.
        MonetaTheme.amountTypography.hero.copy(fontFeatureSettings = "pnum")
    }
    // Exhaustive over the three kinds, so adding a kind forces a colour choice here. Neutral falls
    // back to the plain onSurface colour.
    val amountColor = when (kind) {
        AmountFieldKind.Expense -> ext.amountExpense
        AmountFieldKind.Income -> ext.amountIncome
        AmountFieldKind.Neutral -> colors.onSurface
    }
    // The border modifier is always applied. When neither flag is set, it is 0dp wide and
    // transparent. For example, error=true with focused=true gives a 2dp ring in the error colour.
    val ringWidth = if (error || focused) 2.dp else 0.dp
    val labelMedium = MonetaTheme.typography.labelMedium
    // Holds the label row, the amount row and the optional hint. clip comes before background so
    // the fill follows the large rounded shape, and the border is drawn on the same shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MtShapes.lg)
            .background(colors.surfaceContainerLow)
            // Error ring wins over the focus ring.
            .border(
                width = ringWidth,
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
        // Header row: the label on the left and the optional labelEnd text on the right.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            // Weighted to take all width left after labelEnd, which pushes labelEnd to the far end
            // and makes the label ellipsize first when space runs out.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
            ) {
                // A custom labelContent fully replaces the label text and runs in this inner row's
                // scope, so it can use weight or align.
                if (labelContent != null) labelContent() else Text(
                    text = withCurrencyGlyphs(label),
                    style = labelMedium,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // labelEnd has softWrap=false and no overflow setting, so it keeps its full width
            // while the weighted label shrinks.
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
        // With the default currency text, the amount and currency align by their baselines. Custom
        // currency content is centred instead, and Top only applies to children without their own
        // alignment.
        Row(
            verticalAlignment = if (currencyContent != null) {
                Alignment.CenterVertically
            } else {
                Alignment.Top
            },
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            // The raw value is passed through toInputAmountText before display. It uses the kind
            // colour and the compact or full style chosen above.
            AmountText(
                text = toInputAmountText(value),
                style = amountStyle,
                color = amountColor,
                modifier = if (currencyContent == null) {
                    Modifier.alignByBaseline()
                } else {
                    Modifier
                },
            )
            // The caret is a 2dp bar in the primary colour, always centred vertically whatever the
            // row alignment is.
            if (showCaret) {
                // Caret height is 90% of the amount font size.
                val density = LocalDensity.current
                // TextUnit times a float keeps the sp unit, for example 32sp in compact mode
                // becomes 28.8sp. toDp then converts through the current density, font scale
                // included.
                val caretHeight = amountStyle.fontSize * 0.9f
                Box(
                    Modifier
                        .align(Alignment.CenterVertically)
                        .width(2.dp)
                        .height(density.run { caretHeight.toDp() })
                        .background(colors.primary),
                )
            }
            // The weighted spacer takes the free width so the currency sits at the row's right
            // end.
            Spacer(Modifier.weight(1f))
            if (currencyContent != null) {
                currencyContent()
            } else {
                // The default currency text is baseline-aligned with the amount and gets a small
                // horizontal inset.
                Text(
                    text = withCurrencyGlyphs(currency),
                    style = MonetaTheme.typography.labelLarge,
                    color = colors.onSurfaceVariant,
                    maxLines = 1,
                    modifier = Modifier
                        .alignByBaseline()
                        .padding(horizontal = Spacing.space1, vertical = 0.dp),
                )
            }
        }
        // The hint turns the error colour together with the ring when error is set. Otherwise it
        // uses the muted variant colour.
        if (hint != null) {
            Text(
                text = withCurrencyGlyphs(hint),
                style = MonetaTheme.amountTypography.small,
                color = if (error) colors.error else colors.onSurfaceVariant,
            )
        }
    }
}

// A row with a swap button and the rate text beside it.
@Composable
fun RateLine(
    text: String,
    onSwap: () -> Unit,
    modifier: Modifier = Modifier,
    swapContentDescription: String = "Поменять счета местами",
) {
    // spacedBy with CenterHorizontally keeps the button and text as one group in the middle of the
    // full-width row, 8dp apart.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space2, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 40dp circular touch target. clip comes before clickable so the press ripple stays
        // inside the circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(MtShapes.full)
                .clickable(role = Role.Button, onClick = onSwap),
            contentAlignment = Alignment.Center,
        ) {
            // The icon carries the spoken description. The surrounding Box only adds the Button
            // role.
            MtIcon(
                name = "swap_vert",
                contentDescription = swapContentDescription,
                tint = MonetaTheme.colors.primary,
            )
        }
        // The rate text goes through withCurrencyGlyphs like the other displayed strings here.
        Text(
            text = withCurrencyGlyphs(text),
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.amountTypography.small,
        )
    }
}

// Lays out the digit, operator and action keys in rows and wires each key to its callback.
@Composable
fun Keypad(
    onKey: (KeypadKey) -> Unit,
    onDone: () -> Unit,
    onClear: () -> Unit,
    modifier: Modifier = Modifier,
    doneContentDescription: String = "Сохранить",
    backspaceContentDescription: String = "Стереть",
    doneIcon: String = "check",
) {
    // Four rows of four keys. Every Key takes weight(1f), so each key gets a quarter of the row
    // width minus the gaps.
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.space2)) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            // Backspace emits KeypadKey.Backspace on tap. A long press calls onClear directly
            // rather than going through onKey.
            DigitKey(1, onKey); DigitKey(2, onKey); DigitKey(3, onKey)
            Key(KeyStyle.Op,
                onClick = { onKey(KeypadKey.Backspace) },
                onLongClick = onClear,
                description = backspaceContentDescription,
                content = backspaceIcon,
            )
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            DigitKey(4, onKey); DigitKey(5, onKey); DigitKey(6, onKey)
            // Operator keys use the Op style, so they are smaller and on a darker container than
            // digit keys.
            TextKey("+", KeyStyle.Op) { onKey(KeypadKey.Plus) }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            DigitKey(7, onKey); DigitKey(8, onKey); DigitKey(9, onKey)
            // The label is the typographic minus sign, not a hyphen. The event sent is
            // KeypadKey.Minus.
            TextKey("−", KeyStyle.Op) { onKey(KeypadKey.Minus) }
        }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(Spacing.space2)) {
            // Comma and triple zero are styled as digits although they send their own KeypadKey
            // values.
            TextKey(",", KeyStyle.Digit) { onKey(KeypadKey.Comma) }
            DigitKey(0, onKey)
            TextKey("000", KeyStyle.Digit) { onKey(KeypadKey.TripleZero) }
            // Done bypasses onKey and calls onDone. Its icon content comes from keypadDoneIcon
            // with the given icon name.
            Key(KeyStyle.Done, onClick = onDone, description = doneContentDescription, content = keypadDoneIcon(doneIcon))
        }
    }
}

// Tells the keypad rows whether they should fill the available height.
internal val LocalKeysFillHeight = staticCompositionLocalOf { false }

/**
 * fillHeight is used twice: the local makes each Key fill its row, and the parameter weights the
 * rows so they share the column's height. Both are needed for keys to stretch. Keypad sets no
 * provider, so its keys see the enclosing value, which is false by default.
 */
@Composable
fun CalcKeypad(
    onKey: (CalcKey) -> Unit,
    modifier: Modifier = Modifier,
    backspaceContentDescription: String = "Стереть",
    // Provided to the rows through LocalKeysFillHeight and passed on to CalcKeypadRows.
    fillHeight: Boolean = false,
) {
    // The provider wraps the whole row tree, so every Key inside reads the same fillHeight.
    CompositionLocalProvider(LocalKeysFillHeight provides fillHeight) {
        CalcKeypadRows(
            onKey = onKey,
            modifier = modifier,
            backspaceContentDescription = backspaceContentDescription,
            fillHeight = fillHeight,
        )
    }
}

/**
 * Five rows: three rows of digits plus an operator or backspace, a row with comma, 0, 000 and
 * times, and a last row with clear, divide and equals.
 */
@Composable
private fun CalcKeypadRows(
    onKey: (CalcKey) -> Unit,
    modifier: Modifier,
    backspaceContentDescription: String,
    fillHeight: Boolean,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.space2),
    ) {
        // weight(1f) on each of the five rows splits the column height equally, which only
        // stretches anything when the column has a bounded height. Without it, rows wrap the fixed
        // 56dp keys.
        val rowModifier = if (fillHeight) Modifier.weight(1f) else Modifier
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            CalcDigit(1, onKey)
            CalcDigit(2, onKey)
            CalcDigit(3, onKey)
            // Backspace key: a tap removes one character, a long press clears the entry.
            Key(
                KeyStyle.Op,
                { onKey(CalcKey.Backspace) },
                { onKey(CalcKey.Clear) },
                backspaceContentDescription,
            ) { tint ->
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.Backspace,
                    contentDescription = null,
                    tint = tint,
                )
            }
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            CalcDigit(4, onKey)
            CalcDigit(5, onKey)
            CalcDigit(6, onKey)
            // Operator symbols get explicit spoken descriptions, since only keys given a
            // description set a contentDescription.
            TextKey("+", KeyStyle.Op, "Плюс") { onKey(CalcKey.Plus) }
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            CalcDigit(7, onKey)
            CalcDigit(8, onKey)
            CalcDigit(9, onKey)
            // The minus label is written as an escape for the typographic minus sign. It emits
            // CalcKey.Minus.
            TextKey("\u2212", KeyStyle.Op, "Минус") { onKey(CalcKey.Minus) }
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            TextKey(",", KeyStyle.Digit) { onKey(CalcKey.Comma) }
            CalcDigit(0, onKey)
            TextKey("000", KeyStyle.Digit) { onKey(CalcKey.TripleZero) }
            // The multiplication sign key is styled as an operator and sends CalcKey.Times.
            TextKey("\u00d7", KeyStyle.Op, "Умножить") { onKey(CalcKey.Times) }
        }
        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
        ) {
            // Clear and divide share the width of one key cell.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space2),
            ) {
                // C sends the same CalcKey.Clear as a long press on backspace. Both keys take
                // weight inside the inner row, so each gets about half of that row's width.
                TextKey("C", KeyStyle.Op, "Очистить") { onKey(CalcKey.Clear) }
                TextKey("\u00f7", KeyStyle.Op, "Разделить") { onKey(CalcKey.Divide) }
            }
            // The inner row and this key both weigh 1, so "=" spans half the row. On a row of
            // width W with gap g, each gets (W−g)/2, and C and ÷ each get ((W−g)/2−g)/2.
            TextKey("=", KeyStyle.Done, "Посчитать") { onKey(CalcKey.Equals) }
        }
    }
}

/**
 * The label is the decimal string of value, and a tap wraps the same number in KeypadKey.Digit.
 */
@Composable
private fun RowScope.DigitKey(value: Int, onKey: (KeypadKey) -> Unit) =
    TextKey(value.toString(), KeyStyle.Digit, onClick = { onKey(KeypadKey.Digit(value)) })

/**
 * Same as DigitKey but emits CalcKey.Digit for the calculator keypad.
 */
@Composable
private fun RowScope.CalcDigit(value: Int, onKey: (CalcKey) -> Unit) =
    TextKey(value.toString(), KeyStyle.Digit, onClick = { onKey(CalcKey.Digit(value)) })

/**
 * Text keys pass no long-press handler. description stays null unless given, so no
 * contentDescription is set for them.
 */
@Composable
private fun RowScope.TextKey(label: String, style: KeyStyle, description: String? = null, onClick: () -> Unit) =
    Key(style, onClick, description = description) { color ->
        Text(
            label,
            color = color,
            style = MonetaTheme.amountTypography.medium.copy(
                fontSize = when (style) {
                    // Font size depends on the style: 22sp for operators, 28sp for the Done key
                    // and 24sp for digits, all on a 32sp line.
                    KeyStyle.Op -> 22.sp; KeyStyle.Done -> 28.sp; KeyStyle.Digit -> 24.sp
                },
                fontWeight = FontWeight.Medium, lineHeight = 32.sp,
            ),
        )
    }

/**
 * Picks a background and foreground pair from the style and hands the foreground colour to
 * content, so text and icons match the key.
 */
@Composable
private fun RowScope.Key(
    style: KeyStyle, onClick: () -> Unit, onLongClick: (() -> Unit)? = null,
    description: String? = null, content: @Composable (Color) -> Unit,
) {
    val colors = MonetaTheme.colors
    // Digit keys get the high container, operators the highest container with the muted text
    // colour, and Done gets the primary fill.
    val (bg, fg) = when (style) {
        KeyStyle.Digit -> colors.surfaceContainerHigh to colors.onSurface
        KeyStyle.Op -> colors.surfaceContainerHighest to colors.onSurfaceVariant
        KeyStyle.Done -> colors.primary to colors.onPrimary
    }
    // Read per composition; the default is false, so keys keep a fixed height unless an enclosing
    // provider sets true.
    val fillHeight = LocalKeysFillHeight.current
    // weight(1f) makes keys split the row evenly. clip comes before background and the click
    // modifier so both the fill and the ripple follow the medium shape.
    Box(
        modifier = Modifier
            .weight(1f)
            // Either take the full height of the row's share or a fixed 56dp height.
            .then(if (fillHeight) Modifier.fillMaxHeight() else Modifier.height(56.dp))
            .clip(MtShapes.md)
            .background(bg)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            // Exposes each key as a button, with an optional spoken description.
            .semantics {
                // The Button role is set on every key. A contentDescription is added only when one
                // was passed.
                role = Role.Button
                if (description != null) contentDescription = description
            },
        contentAlignment = Alignment.Center,
    ) { content(fg) }
}

// Lays out category items in rows of four and ends the list with a button that shows all categories.
@Composable
fun CategoryPicker(
    items: List<CategoryPickerItem>,
    selectedKey: String?,
    onSelect: (CategoryPickerItem) -> Unit,
    onShowAll: () -> Unit,
    modifier: Modifier = Modifier,
    allLabel: String = "Все",
    maxItems: Int = 7,
) {
    // A trailing null entry stands for the "show all" button.
    val visibleItems: List<CategoryPickerItem?> = items.take(maxItems) + null
    // selectableGroup lets accessibility services treat the radio-role category buttons below as
    // one group.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        // For example, 10 items with maxItems 7 become 7 plus null, which is 8 entries in two full
        // rows. 3 items give 4 entries in one row. A negative maxItems makes take throw.
        visibleItems.chunked(4).forEach { rowItems ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
                verticalAlignment = Alignment.Top,
            ) {
                // Each row holds one to four entries, and the null entry always comes last.
                rowItems.forEach { item ->
                    if (item == null) {
                        MoreCategoryButton(
                            label = allLabel,
                            onClick = onShowAll,
                            modifier = Modifier.weight(1f),
                        )
                    } else {
                        // Selection is a key comparison, so several items with the same key all
                        // show as selected.
                        CategoryButton(
                            name = item.name,
                            icon = item.icon,
                            color = item.color,
                            selected = item.key == selectedKey,
                            onClick = { onSelect(item) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                // Fill the remaining cells so every row keeps four equal columns.
                repeat(4 - rowItems.size) {
                    // For example, a last row with 2 entries adds 2 weighted spacers so its
                    // buttons stay as wide as those in full rows.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Uses selectable with the RadioButton role rather than a plain click. Selected state is shown by
 * a ring around the avatar and a bolder label.
 */
@Composable
private fun CategoryButton(
    name: String,
    icon: String,
    color: CategoryColor,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = MonetaTheme.colors
    Column(
        modifier = modifier.selectable(
            selected = selected,
            onClick = onClick,
            role = Role.RadioButton,
            enabled = true,
        ),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The colour is read in composition because the drawBehind lambda cannot read the theme.
        val ringColor = c.primary
        val ringModifier = if (selected) {
            Modifier.drawBehind {
                // The selection ring is drawn 3dp outside the avatar's edge.
                val ringRadius = (size.minDimension / 2f) + 3.dp.toPx()
                drawCircle(
                    color = ringColor,
                    radius = ringRadius,
                    center = Offset(size.width / 2f, size.height / 2f),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }
        } else {
            Modifier
        }
        // The ring modifier is passed to the avatar, so drawBehind measures the avatar's own size.
        CategoryAvatar(icon, color, ringModifier, 48.dp)
        CategoryLabel(name, selected)
    }
}

/**
 * Matches the 48dp avatar and label layout of CategoryButton so the "all" cell lines up in the
 * grid. It is a plain button and never shows as selected.
 */
@Composable
private fun MoreCategoryButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = MonetaTheme.colors
    Column(
        modifier = modifier
            .clip(MtShapes.sm)
            .clickable(role = Role.Button, onClick = onClick),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .dashedBorder(width = 1.5.dp, color = c.outline, shape = MtShapes.full),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description, so the label text is what identifies the button.
            MtIcon("more_horiz", tint = c.onSurfaceVariant)
        }
        CategoryLabel(label, selected = false)
    }
}

/**
 * The label is a single line that ellipsizes. The selected state gets a heavier weight and the
 * stronger onSurface colour.
 */
@Composable
private fun CategoryLabel(text: String, selected: Boolean) {
    Text(
        text = text,
        style = MonetaTheme.typography.labelMedium.copy(
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        ),
        color = if (selected) MonetaTheme.colors.onSurface else MonetaTheme.colors.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// true внутри FieldGroup
private val LocalInFieldGroup: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Группа из нескольких полей – surface-container-low + радиус large; строки делят её. */
@Composable
public fun FieldGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The group provides the shared background, rounded shape and 12dp side padding. This is why
    // FieldRow drops its own side padding inside a group.
    Column(
        modifier
            .fillMaxWidth()
            .clip(MtShapes.lg)
            .background(MonetaTheme.colors.surfaceContainerLow)
            .padding(horizontal = Spacing.space3, vertical = 2.dp),
    ) {
        // Only the content is wrapped, so any FieldRow composed inside reads true from
        // LocalInFieldGroup.
        CompositionLocalProvider(LocalInFieldGroup provides true) { content() }
    }
}

/**
 * Поле-ссылка – прижимный Row с иконкой, значением и
 * шевроном справа. [placeholder] показывается приглушённым цветом, когда [text] пуст.
 */
@Composable
public fun LinkField(
    icon: String,
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    hint: String? = null,
    trailingIcon: String = "chevron_right",
) {
    // The whole row is clickable as a button. focused is always false, so the border never turns
    // the primary colour.
    val colors = MonetaTheme.colors
    FieldRow(icon, modifier.clickable(role = Role.Button, onClick = onClick), false) {
        // An empty text shows the placeholder in the muted colour. With the default empty
        // placeholder, the value area is blank.
        val shown = text.ifEmpty { placeholder }
        val color = if (text.isEmpty()) colors.onSurfaceVariant else colors.onSurface
        Text(
            text = shown,
            modifier = Modifier.weight(1f),
            color = color,
            style = FieldTextStyle(),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The optional hint sits between the weighted value and the chevron, on a single line.
        if (hint != null) {
            Text(hint, style = MonetaTheme.typography.bodySmall, color = colors.onSurfaceVariant, maxLines = 1)
        }
        // The trailing icon is 18dp, smaller than the 20dp leading icon drawn by FieldRow.
        MtIcon(trailingIcon, size = 18.dp, tint = colors.onSurfaceVariant)
    }
}

/**
 * Поле-теги – тап вызывает [onClick]; строка показывает [tags], а для добавления – [addLabel].
 */
@Composable
public fun TagsField(
    tags: List<TagLabel>,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: String = "sell",
    addLabel: String = "метка",
) {
    // onClick goes both to the clickable row and to the add chip, so tapping either calls the same
    // callback.
    FieldRow(icon, modifier.clickable(role = Role.Button, onClick = onClick), false) {
        TagsFieldContent(tags, addLabel, onClick)
    }
}

/**
 * A labelled single-line text input row: leading icon and an input that shows [placeholder]
 * while [value] is empty.
 */
@Composable
fun TextInputField(
    icon: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    isError: Boolean = false,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // Focus is collected from the text field's interaction source and passed to FieldRow to colour
    // and thicken the bottom border.
    val colors = MonetaTheme.colors
    // remember keeps the same source across recompositions. A new source each time would lose the
    // collected focus state.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    FieldRow(icon, modifier, focused, isError) {
        Box(modifier = Modifier.weight(1f)) {
            // The placeholder is drawn first in the Box, so the text field is layered over it. It
            // only shows while value is empty.
            if (value.isEmpty()) {
                Text(text = placeholder, color = colors.onSurfaceVariant, maxLines = 1, style = FieldTextStyle())
            }
            // The placeholder also becomes the field's contentDescription, which gives the input a
            // spoken name.
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { contentDescription = placeholder },
                textStyle = FieldTextStyle().copy(color = colors.onSurface),
                singleLine = true,
                keyboardOptions = keyboardOptions,
                keyboardActions = keyboardActions,
                cursorBrush = SolidColor(colors.primary),
                visualTransformation = visualTransformation,
                interactionSource = interaction,
            )
        }
    }
}

// Content of the tags field row: the tag chips followed by the add chip.
@Composable
private fun RowScope.TagsFieldContent(
    tags: List<TagLabel>,
    addLabel: String,
    onAdd: () -> Unit,
) {
    // Weighted to take the space after the icon. The xs clip cuts off chips that do not fit,
    // because the row neither wraps nor scrolls.
    Row(
        modifier = Modifier
            .weight(1f)
            .clip(MtShapes.xs),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each tag becomes a chip in list order, and the add chip always comes last.
        tags.forEach { tag -> MtTagChip(tag.name, tag.color) }
        MtAddChip(addLabel, onAdd)
    }
}

/**
 * Composable because it reads the theme typography. It is shared by the display text and the input
 * so both use 15sp on a 20sp line.
 */
@Composable
private fun FieldTextStyle(): TextStyle =
    MonetaTheme.typography.bodyMedium.copy(fontSize = 15.sp, lineHeight = 20.sp)

/**
 * A fixed-height row: a 20dp leading icon, then content, with a bottom line whose colour and width
 * depend on the error, focus and group state.
 */
@Composable
private fun FieldRow(
    icon: String,
    modifier: Modifier,
    focused: Boolean,
    isError: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = MonetaTheme.colors
    val inFieldGroup = LocalInFieldGroup.current
    // Error wins over focus. Inside a FieldGroup an idle row has a transparent line, and outside a
    // group it has the outlineVariant colour.
    val borderColor = when {
        isError -> colors.error
        focused -> colors.primary
        inFieldGroup -> Color.Transparent
        else -> colors.outlineVariant
    }
    // The stroke width follows focus only, so an unfocused row in error keeps a 1dp line.
    val borderStroke = if (focused) 2.dp else 1.dp
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(if (inFieldGroup) 40.dp else 44.dp)
            // Bottom border line
            .drawBehind {
                // The rect lies inside the row along its bottom edge, for example from 43dp to
                // 44dp for a 1dp line on a 44dp row. drawBehind comes before padding, so the line
                // spans the full width.
                val strokePx = borderStroke.toPx()
                drawRect(
                    color = borderColor,
                    topLeft = Offset(0f, size.height - strokePx),
                    size = Size(size.width, strokePx),
                )
            }
            .padding(horizontal = if (inFieldGroup) 0.dp else Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon always uses the muted colour, whatever the border state.
        MtIcon(icon, size = 20.dp, tint = colors.onSurfaceVariant)
        content()
    }
}
