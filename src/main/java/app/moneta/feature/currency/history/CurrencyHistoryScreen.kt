/*
 * Shows one currency's rate history against the dram and lets the user set or clear a manual rate
 * for a chosen date. CurrencyHistoryScreen gets a view model for the currency, collects its state
 * and passes that state and the view model's callbacks to CurrencyHistoryContent. Tapping a
 * history row or the floating button stores a date, and a bottom sheet opens for it.
 * ManualRateSheetBody keeps the typed text and error, and ManualRateForm draws them. Saving closes
 * the sheet only when the save callback returns no error, and each notice in state is shown as a
 * snackbar and then dismissed.
 */
package app.moneta.feature.currency.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import org.koin.core.parameter.parametersOf
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtExtendedFab
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatRate
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.RateSource
import app.moneta.feature.currency.ui.CurrencyTopBar
import app.moneta.feature.currency.ui.formatDate
import app.moneta.feature.currency.ui.formatRateInput
import app.moneta.feature.currency.ui.historyNoticeText
import app.moneta.feature.currency.ui.manualRateErrorText
import app.moneta.feature.currency.ui.sourceLabel

/**
 * Passing the currency value as the koinViewModel key gives each currency its own view model entry
 * in the store. parametersOf hands the same currency to the view model when it is created.
 */
@Composable
fun CurrencyHistoryScreen(
    currency: CurrencyCode,
    onBack: () -> Unit,
    viewModel: CurrencyHistoryViewModel = koinViewModel(key = currency.value) { parametersOf(currency) },
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so no
    // updates arrive while the screen is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    CurrencyHistoryContent(
        state = state,
        onBack = onBack,
        onSave = viewModel::setManualRate,
        onClear = viewModel::clearManualRate,
        onDismissNotice = viewModel::dismissNotice,
    )
}

/**
 * All data arrives through state and the callbacks. onSave returns a ManualRateError for rejected
 * input or null when the rate was accepted, and the sheet uses that result to decide whether to
 * close.
 */
@Composable
internal fun CurrencyHistoryContent(
    state: CurrencyHistoryState,
    onBack: () -> Unit,
    onSave: (LocalDate, String) -> ManualRateError?,
    onClear: (LocalDate) -> Unit,
    onDismissNotice: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    // The date is kept as a string so rememberSaveable can store it across recreation;
    // LocalDate.toString and LocalDate.parse round-trip it. Null means no sheet is open.
    var selectedDate by rememberSaveable { mutableStateOf<String?>(null) }
    val date = selectedDate?.let(LocalDate::parse)
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    // The sheet first animates out and only then clears selectedDate. invokeOnCompletion runs even
    // if the hide is cancelled, so the sheet is removed from composition after its animation and
    // not in the middle of it.
    val closeSheet: () -> Unit = {
        scope.launch { sheetState.hide() }.invokeOnCompletion { selectedDate = null }
    }
    val snackbarHostState = remember { SnackbarHostState() }
    val notice = state.notice
    // The effect restarts whenever notice changes. showSnackbar suspends until the snackbar is
    // dismissed or times out, and only then does onDismissNotice clear the notice. If notice
    // changes while a snackbar is up, the old effect is cancelled inside showSnackbar and its
    // onDismissNotice call never runs.
    LaunchedEffect(notice) {
        if (notice != null) {
            snackbarHostState.showSnackbar(historyNoticeText(notice))
            onDismissNotice()
        }
    }
    // The card shows whichever entry comes first in state.rates. When the list is empty this is
    // null and the card shows a dash.
    val rate = state.rates.firstOrNull()

    Box(modifier = modifier.fillMaxSize().background(colors.surface)) {
        Column(modifier = Modifier.fillMaxSize()) {
            CurrencyTopBar("${state.currency.value} — курс к драму", onBack)
            // weight(1f) gives the list all the height left under the top bar.
            LazyColumn(modifier = Modifier.weight(1f)) {
                item { CurrentRateCard(state, rate) }
                item { HorizontalDivider(thickness = 1.dp, color = MonetaTheme.colors.outlineVariant) }
                // With no rates, the placeholder text appears below the card and divider instead
                // of rows.
                if (state.rates.isEmpty()) {
                    item { Text("История появится после первой загрузки курсов", color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodyMedium, modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2)) }
                }
                // Keying rows by id keeps each row's identity stable when the list updates.
                items(state.rates, key = { it.id.toString() }) { historyRate ->
                    HistoryRow(historyRate, state.today) { selectedDate = historyRate.date.toString() }
                }
                // The trailing 88.dp spacer lets the last row scroll clear of the floating button,
                // which overlays the list.
                item { Spacer(Modifier.size(88.dp)) }
            }
        }
        // The button opens the sheet for today's date, using the same path as tapping a row.
        MtExtendedFab(
            text = "Задать курс",
            onClick = { selectedDate = state.today.toString() },
            icon = "edit",
            modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.space4),
        )
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(Spacing.space4),
            snackbar = { data ->
                Snackbar(
                    snackbarData = data,
                    shape = MtShapes.xs,
                    containerColor = colors.inverseSurface,
                    contentColor = colors.inverseOnSurface,
                )
            },
        )
    }

    // onDismissRequest fires after a swipe or scrim tap has already hidden the sheet, so it clears
    // the date directly without calling closeSheet.
    if (date != null) {
        // The rate already stored for the selected date, or null if there is none, fills the input
        // and decides whether the clear option is offered.
        ModalBottomSheet(onDismissRequest = { selectedDate = null }, sheetState = sheetState, shape = MtShapes.sheet, containerColor = colors.surfaceContainerLow, scrimColor = colors.scrim) {
            DialogSystemBars()
            // The sheet closes only when the rate was accepted.
            ManualRateSheetBody(state.currency, date, state.today, state.rates.firstOrNull { it.date == date }, onSave = { input -> onSave(date, input).also { if (it == null) closeSheet() } }, onClear = { onClear(date); closeSheet() }, onCancel = closeSheet)
        }
    }
}

/**
 * The non-breaking spaces keep the amount next to its symbol. softWrap false with maxLines 1 keeps
 * the large amount on a single line.
 */
@Composable
private fun CurrentRateCard(state: CurrencyHistoryState, rate: ExchangeRate?) {
    val colors = MonetaTheme.colors
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space1), modifier = Modifier.padding(horizontal = Spacing.space4).fillMaxWidth().clip(MtShapes.lg).background(colors.surfaceContainerLow).padding(Spacing.space4)) {
        Text("Курс за 1\u00A0${currencySymbol(state.currency)}", color = colors.onSurfaceVariant, style = MonetaTheme.typography.labelMedium)
        Text(
            text = withCurrencyGlyphs(rate?.let { "${formatRate(it.rate)}\u00A0֏" } ?: "—"),
            color = colors.onSurface,
            softWrap = false,
            maxLines = 1,
            style = MonetaTheme.amountTypography.large,
        )
        // The subtitle shows the rate's date relative to today and its source, or a not-loaded
        // message when there is no rate.
        Text(rate?.let { "${formatDate(it.date, state.today)} · ${sourceLabel(it.source)}" } ?: "Курс ещё не загружен", color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodySmall)
    }
}

/**
 * heightIn(min = 56.dp) keeps every row at least that tall as a touch target. Only MANUAL rates
 * get the edit icon before their source label.
 */
@Composable
private fun HistoryRow(rate: ExchangeRate, today: LocalDate, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).clickable(onClick = onClick).padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
            Text(formatDate(rate.date, today), color = colors.onSurface, style = MonetaTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.space1), verticalAlignment = Alignment.CenterVertically) {
                if (rate.source == RateSource.MANUAL) MtIcon("edit", size = 14.dp, tint = colors.onSurfaceVariant)
                Text(sourceLabel(rate.source), color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodySmall)
            }
        }
        Text(withCurrencyGlyphs("${formatRate(rate.rate)}\u00A0֏"), color = colors.onSurface, softWrap = false, maxLines = 1, style = MonetaTheme.amountTypography.medium)
    }
}

/**
 * The input and error are saved under the date string, so opening the sheet for another date
 * starts fresh rather than showing text typed for the previous one. The input is filled from the
 * existing rate's scaled value through formatRateInput, or left empty. The error is stored as the
 * enum name so it can be saved, and read back with valueOf.
 */
@Composable
private fun ManualRateSheetBody(currency: CurrencyCode, date: LocalDate, today: LocalDate, rate: ExchangeRate?, onSave: (String) -> ManualRateError?, onClear: () -> Unit, onCancel: () -> Unit) {
    var input by rememberSaveable(date.toString()) { mutableStateOf(rate?.rate?.let { formatRateInput(it.scaled) } ?: "") }
    var error by rememberSaveable(date.toString()) { mutableStateOf<String?>(null) }
    // Typing clears the error so a stale message disappears. Save stores whatever error the
    // callback returns, and null clears it. Clearing is offered only when the existing rate for
    // that date is MANUAL.
    ManualRateForm(currency = currency, title = "Курс на ${formatDate(date, today)}", input = input, error = error?.let { ManualRateError.valueOf(it) }, canClear = rate?.source == RateSource.MANUAL, onInput = { input = it; error = null }, onSave = { error = onSave(input)?.name }, onClear = onClear, onCancel = onCancel)
}

/**
 * The form holds no state; input, error and all actions come from the caller. The Polite live
 * region makes screen readers announce the error text when it appears, without interrupting
 * current speech.
 */
@Composable
internal fun ManualRateForm(
    currency: CurrencyCode,
    title: String,
    input: String,
    error: ManualRateError?,
    canClear: Boolean,
    onInput: (String) -> Unit,
    onSave: () -> Unit,
    onClear: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    Column(
        modifier = modifier.fillMaxWidth().padding(start = Spacing.space4, end = Spacing.space4, bottom = Spacing.space6),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        Text(title, color = colors.onSurface, style = MonetaTheme.typography.titleLarge)
        Text(withCurrencyGlyphs("Сколько драмов за 1\u00A0${currencySymbol(currency)}. Загрузка курсов ручной курс не перезапишет."), color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodyMedium)
        TextInputField("edit", input, onInput, placeholder = "Курс, например 400,12", isError = error != null)
        error?.let {
            Text(
                manualRateErrorText(it),
                color = colors.error,
                style = MonetaTheme.typography.bodySmall,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
        // The button to restore the official rate appears only when canClear is true, meaning a
        // manual rate exists for the date.
        if (canClear) MtButton("Вернуть официальный курс", onClear, icon = "history", variant = ButtonVariant.Text)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Spacing.space2, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
            MtButton("Отмена", onCancel, variant = ButtonVariant.Text)
            MtButton("Сохранить", onSave)
        }
    }
}
