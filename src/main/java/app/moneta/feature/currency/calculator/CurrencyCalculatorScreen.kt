/*
 * Renders the currency calculator from a CalculatorState and sends user input back as callbacks.
 * CurrencyCalculatorScreen collects the view model's state flow and passes it, together with the
 * view model's handlers, to CurrencyCalculatorContent. That function keeps no calculator state of
 * its own, so any state can drive it directly. The content chooses a side-by-side or stacked
 * layout from the window size and places the amount field, rate source row and result list next to
 * or above the keypad. Keypad presses go to onKey, a tap on an enabled result row goes to onSelect
 * with that row's currency, and a pick in the source menu goes to onSelectRateSource.
 */
package app.moneta.feature.currency.calculator

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

import app.moneta.core.designsystem.component.AmountFieldKind
import app.moneta.core.designsystem.component.CalcKey
import app.moneta.core.designsystem.component.CalcKeypad
import app.moneta.core.designsystem.component.AmountField
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Radius
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.CurrencyCode
import app.moneta.feature.currency.rates.CurrencyAvatar
import app.moneta.feature.currency.ui.CurrencyTopBar

/** Ссылка на сайт источника курсов `rate.am`. */
private const val RATE_AM_URL = "https://rate.am"

/** Горизонтальная раскладка включается, если высота окна меньше этого значения. */
private val LANDSCAPE_MAX_HEIGHT = 480.dp

/** Ширина колонки с клавиатурой в горизонтальной раскладке. */
private val LANDSCAPE_KEYPAD_WIDTH = 340.dp

/**
 * Калькулятор валют: поле суммы с выражением, выбор источника курса, список пересчитанных
 * валют и клавиатура. Логика состояния — [CurrencyCalculatorViewModel].
 */
@Composable
fun CurrencyCalculatorScreen(
    onBack: () -> Unit,
    model: CurrencyCalculatorViewModel = koinViewModel(),
) {
    // Lifecycle-aware collection stops reading the flow while the screen is below the started
    // state, so the UI recomposes with the latest state once it is visible again.
    val state by model.state.collectAsStateWithLifecycle()
    // Method references keep the content decoupled from the view model; a tapped result row
    // reaches selectSource with that row's currency.
    CurrencyCalculatorContent(
        state = state,
        onBack = onBack,
        onKey = model::onKey,
        onSelect = model::selectSource,
        onSelectRateSource = model::selectRateSource,
    )
}

/**
 * Everything shown comes from state, apart from the menu-open flag inside RateSourceRow. Because
 * onSelectRateSource defaults to a no-op, a caller that leaves it out gets a source menu that only
 * closes when an option is picked.
 */
@Composable
fun CurrencyCalculatorContent(
    state: CalculatorState,
    onBack: () -> Unit,
    onKey: (CalcKey) -> Unit,
    onSelect: (CurrencyCode) -> Unit,
    modifier: Modifier = Modifier,
    onSelectRateSource: (CalcRateSource) -> Unit = {},
) {
    val colors = MonetaTheme.colors
    // Окно шире своей высоты и ниже LANDSCAPE_MAX_HEIGHT → поле слева, клавиатура справа.
    val windowSize = LocalWindowInfo.current.containerSize
    val density = LocalDensity.current
    // Sizes are converted to dp before comparing. An 800×400 dp window is wider than it is tall
    // and 400 < 480, so it is landscape. A 1000×600 dp window fails the height test and keeps the
    // stacked layout. A window with equal width and height is never landscape.
    val landscape =
        with(density) { windowSize.width.toDp() > windowSize.height.toDp() && windowSize.height.toDp() < LANDSCAPE_MAX_HEIGHT }

    /** Основная часть: шапка, поле суммы с выражением, источник курса и список итогов. */
    val content: @Composable (Modifier) -> Unit = { contentModifier ->
        Column(modifier = contentModifier) {
            // The title is fixed text; onBack is the only navigation handled here.
            CurrencyTopBar("Калькулятор валют", onBack)
            // Shows the current value with the source currency's sign and label, plus the
            // expression text; the remaining arguments are fixed values.
            AmountField(
                state.valueText,
                state.sourceSign,
                state.sourceLabel,
                Modifier.padding(horizontal = Spacing.space4),
                state.expressionText,
                AmountFieldKind.Neutral,
                true,
                true,
            )
            // The rate source row sits inside the shared content block, so it appears between the
            // field and the list in both layouts.
            RateSourceRow(state, onSelectRateSource)
            // While loading, a spinner replaces only the list; the field and keypad stay, so key
            // presses keep reaching onKey.
            if (state.loading) {
                // weight(1f) gives the spinner box the same space the list would take, so the
                // layout does not jump when loading ends.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = colors.primary) }
            } else {
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Rows are keyed by currency code, so each code must appear at most once in
                    // state.rows, because Compose rejects duplicate keys in a lazy list. Stable
                    // keys also keep item state tied to its currency when the rows reorder.
                    items(state.rows, key = { it.currency.value }) { row ->
                        CalcRowItem(row, onClick = { onSelect(row.currency) })
                    }
                }
            }
        }
    }

    // The outer box paints the surface color behind either layout and applies the caller's
    // modifier.
    Box(modifier = modifier.fillMaxSize().background(colors.surface)) {
        if (landscape) {
            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                // weight(1f) makes the content fill the width left after the fixed 340 dp keypad
                // column; on an 800 dp wide window that leaves 460 dp.
                content(Modifier.weight(1f).fillMaxHeight())
                // Only the start corners are rounded, on the edge that faces the content. The
                // keypad is told to fill the height so its keys stretch down the column.
                Box(
                    modifier = Modifier.width(LANDSCAPE_KEYPAD_WIDTH).fillMaxHeight()
                        .clip(RoundedCornerShape(topStart = Radius.xl, bottomStart = Radius.xl))
                        .background(colors.surfaceContainerLow)
                        .padding(Spacing.space3),
                ) { CalcKeypad(onKey, fillHeight = true, modifier = Modifier.fillMaxSize()) }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize()) {
                // In the stacked layout the keypad keeps its natural height at the bottom, and the
                // content's weight gives the list all the remaining height.
                content(Modifier.weight(1f))
                // Клавиатура в отдельной подложке под списком.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(MtShapes.sheet)
                        .background(colors.surfaceContainerLow)
                        .padding(start = Spacing.space4, end = Spacing.space4, top = Spacing.space2, bottom = Spacing.space4),
                ) { CalcKeypad(onKey) }
            }
        }
    }
}

/**
 * Строка списка итогов: аватар, код и подпись валюты, справа — сумма. Неконвертируемая
 * валюта показывается как `—` цветом `onSurfaceVariant`; строка кликабельна только при
 * `row.enabled`.
 */
@Composable
internal fun CalcRowItem(row: CalcRow, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    // Each row is at least 56 dp tall, so rows with short text keep a consistent tap size. Rows
    // with enabled false ignore taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable(enabled = row.enabled, onClick = onClick)
            .padding(horizontal = Spacing.space4, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CurrencyAvatar(row.currency)
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.currency.value,
                color = colors.onSurface,
                style = MonetaTheme.typography.titleMedium,
            )
            // The sub-caption is limited to one line with an ellipsis, so long descriptions cannot
            // change the row height.
            Text(
                text = row.sub.withCurrencyGlyphs(),
                color = colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // A null amount marks a currency that cannot be converted. It shows a dash in the muted
        // color instead of a number.
        val unavailable = row.amount == null
        Text(
            text = (row.amount ?: "—").withCurrencyGlyphs(),
            color = if (unavailable) colors.onSurfaceVariant else colors.onSurface,
            style = MonetaTheme.amountTypography.medium,
            maxLines = 1,
        )
    }
}

/**
 * Выбор источника курсов: тап по чипу открывает меню источников, справа — подпись
 * текущего источника.
 */
@Composable
private fun RateSourceRow(
    state: CalculatorState,
    onSelect: (CalcRateSource) -> Unit,
) {
    val colors = MonetaTheme.colors
    // The open flag is held by remember in this composable only, so it survives recomposition but
    // is not part of CalculatorState.
    var menuExpanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The Box wraps both the chip and the menu, so the dropdown is anchored to the chip.
        Box {
            // selected is always false, so the chip never shows a selected look. The icon is the
            // bank glyph for a Bank source and the sync glyph for any other source.
            MtFilterChip(
                text = state.sourceName,
                selected = false,
                onClick = { menuExpanded = true },
                dropdown = true,
                icon =
                    if (state.rateSource is CalcRateSource.Bank) "account_balance" else "sync",
            )
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                Text(
                    text = "Источник курса",
                    color = colors.onSurfaceVariant,
                    style = MonetaTheme.typography.labelMedium,
                    modifier = Modifier.padding(
                        horizontal = Spacing.space4,
                        vertical = Spacing.space1,
                    ),
                )
                // One menu item is built per entry in state.sourceOptions, in list order; an empty
                // list leaves only the header text.
                state.sourceOptions.forEach { option ->
                    DropdownMenuItem(
                        text = {
                            // Двустрочный пункт: имя источника и подпись под ним.
                            Column {
                                Text(
                                    text = option.name,
                                    color = colors.onSurface,
                                    style = MonetaTheme.typography.bodyLarge,
                                )
                                Text(
                                    text = option.sub,
                                    color = colors.onSurfaceVariant,
                                    style = MonetaTheme.typography.bodySmall,
                                )
                            }
                        },
                        onClick = {
                            menuExpanded = false
                            onSelect(option.source)
                        },
                        // Выбранный источник отмечается галочкой справа.
                        trailingIcon = if (option.checked) {
                            { MtIcon("check", tint = colors.primary) }
                        } else {
                            // A null trailing icon leaves the slot empty, so only options with
                            // checked set show the tick; if several options are checked, each of
                            // them shows one.
                            null
                        },
                    )
                }
            }
        }
        // Подпись текущего источника; для rate.am — ещё и ссылка на сайт источника.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
            // The caption is right-aligned inside the weighted column, which takes the rest of the
            // row after the chip.
            Text(
                text = state.sourceCaption.withCurrencyGlyphs(),
                color = colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodySmall,
                textAlign = TextAlign.End,
            )
            // The credit line depends only on state.rateAm, not on the name of the selected
            // source.
            if (state.rateAm) {
                val linkStyles = TextLinkStyles(
                    SpanStyle(
                        color = colors.primary,
                        textDecoration = TextDecoration.Underline,
                    ),
                )
                val credit = buildAnnotatedString {
                    // The link annotation makes the whole credit text open the source site when
                    // tapped, drawn in the primary color with an underline.
                    withLink(LinkAnnotation.Url(RATE_AM_URL, styles = linkStyles)) {
                        append("по данным rate.am")
                    }
                }
                Text(
                    text = credit,
                    color = colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                )
            }
        }
    }
}
