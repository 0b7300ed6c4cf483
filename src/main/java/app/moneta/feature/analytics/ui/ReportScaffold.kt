/*
 * Lays out the shared shell for analytics report screens: a header row, then, depending on the
 * report state, either nothing (loading), a note asking the user to choose a main currency, or a
 * period bar followed by a lazy list that the caller fills. The period bar holds no period of its
 * own. Each arrow tap and each sheet pick makes exactly one call to onPeriodChange with a new
 * AnalyticsPeriod, and the bar moves only when the caller sends that period back in the next Ready
 * state. An optional floating button is drawn over the column inside the outer Box, and only when
 * data is ready. CenteredNote is public, so it can be reused for other empty states.
 */
package app.moneta.feature.analytics.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.moneta.core.analytics.AnalyticsPeriod
import app.moneta.core.designsystem.component.PeriodBar
import app.moneta.core.designsystem.component.PeriodSheet
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.feature.analytics.state.ReportData
import app.moneta.feature.analytics.state.ReportState
import app.moneta.feature.analytics.state.canGoNext
import app.moneta.feature.analytics.state.canGoPrevious
import app.moneta.feature.analytics.state.label
import app.moneta.feature.analytics.state.toPeriod
import app.moneta.feature.analytics.state.toPick
import app.moneta.feature.analytics.state.yearsWithData

/**
 * Общий каркас листов отчётов.
 *
 * Даёт заголовок со «Назад», [TabPeriodBar] под ним, центрированное пустое состояние
 * и отступы списка. [content] получает обычный [LazyListScope],
 * поэтому у каждого отчёта остаётся свой состав строк.
 */
@Composable
fun <T> ReportScaffold(
    title: String,
    state: ReportState<T>,
    onBack: (() -> Unit)?,
    onPeriodChange: ((AnalyticsPeriod) -> Unit)?,
    modifier: Modifier = Modifier,
    titleLeading: @Composable (() -> Unit)? = null,
    listState: LazyListState = rememberLazyListState(),
    contentPadding: PaddingValues = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 16.dp),
    verticalSpacing: Dp = 0.dp,
    belowPeriod: @Composable ((ReportData<T>) -> Unit)? = null,
    fab: @Composable (BoxScope.(ReportData<T>) -> Unit)? = null,
    content: LazyListScope.(ReportData<T>) -> Unit,
) {
    // The outer Box gives the fab lambda a BoxScope receiver so the button can align itself over
    // the column, which fills the same space beneath it.
    Box(modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ReportHeader(title, onBack, titleLeading)
            when (state) {
                // Loading draws only the header, with no indicator, so the area below stays blank
                // until data arrives.
                ReportState.Loading -> Unit

                // NotConfigured replaces both the period bar and the list with the note, and the
                // fab check further down also skips this state.
                ReportState.NotConfigured ->
                    CenteredNote(
                        icon = "currency_exchange",
                        title = "Нет основной валюты",
                        text = "Аналитика считает всё в основной валюте, как бюджет. " +
                            "Выберите её на вкладке «Бюджет».",
                    )

                is ReportState.Ready -> {
                    val data = state.data
                    // Без onPeriodChange строки периода нет; belowPeriod идёт между ней и списком.
                    onPeriodChange?.let { onChange -> TabPeriodBar(data, onChange) }
                    // belowPeriod gets the same data snapshot and sits outside the LazyColumn, so
                    // it stays put while the list rows scroll beneath it.
                    belowPeriod?.invoke(data)
                    // The default listState comes from rememberLazyListState, so the scroll
                    // position survives recomposition. Passing a state in lets the caller read or
                    // drive the scroll. The spacing default of 0 dp leaves rows touching unless a
                    // report asks for a gap.
                    LazyColumn(
                        state = listState,
                        contentPadding = contentPadding,
                        verticalArrangement = Arrangement.spacedBy(verticalSpacing),
                        // Список занимает всё оставшееся под шапкой место.
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        content = { content(data) },
                    )
                }
            }
        }
        // FAB показывается только в ready-состоянии.
        if (state is ReportState.Ready) {
            // Because this is placed after the Column in the Box, the fab draws on top of the
            // list. Reports can add FabListPadding to their bottom content padding so the last row
            // clears it.
            fab?.invoke(this, state.data)
        }
    }
}

/**
 * Нижний отступ под FAB дашборда/отчётов: последняя строка списка не должна
 * сесть под кнопкой при прокрутке до упора.
 */
val FabListPadding: Dp = 88.dp

/**
 * Шапка, а не навигационная панель: 48-dp обратная стрелка да заголовок.
 */
@Composable
private fun ReportHeader(
    title: String,
    onBack: (() -> Unit)?,
    titleLeading: @Composable (() -> Unit)?,
) {
    // Example of the title position: with a back button and no titleLeading, the title starts at 4
    // + 48 + 4 = 56 dp from the start edge. Without a back button it starts at 16 dp.
    Row(
        // Одна высота шапки на всех листах; без «Назад» отступ слева шире.
        Modifier.fillMaxWidth().height(64.dp).padding(
            start = if (onBack == null) 16.dp else 4.dp,
            end = 16.dp,
        ),
        horizontalArrangement = Arrangement.spacedBy(if (titleLeading != null) 8.dp else 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
                MtIcon("arrow_back", contentDescription = "Назад",
                    tint = MonetaTheme.colors.onSurface)
            }
        }
        // titleLeading sits between the arrow and the title, and its presence widens every gap in
        // the row from 4 dp to 8 dp.
        titleLeading?.invoke()
        Text(
            text = title,
            // Без «Назад» (верхний уровень) заголовок крупнее.
            style = if (onBack == null) MonetaTheme.typography.headlineSmall
                else MonetaTheme.typography.titleLarge,
            color = MonetaTheme.colors.onSurface,
            // Длинный заголовок обрезается многоточием в одну строку.
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * [PeriodBar] со своим листом выбора периода. Состояние открытого «Выбора периода»
 * живёт здесь.
 */
@Composable
private fun <T> TabPeriodBar(data: ReportData<T>, onPeriodChange: (AnalyticsPeriod) -> Unit) {
    // rememberSaveable keeps the sheet open across configuration changes. The flag is dropped when
    // the bar leaves composition, for example when the state falls back to Loading.
    var pickingPeriod by rememberSaveable { mutableStateOf(false) }
    // The arrow lambdas step from the period in the current data, so the result depends on the
    // caller having delivered the last change as new state.
    val period = data.period
    PeriodBar(
        label = period.label(),
        onPrevious = { onPeriodChange(period.shift(-1)) },
        onNext = { onPeriodChange(period.shift(1)) },
        onPickerClick = { pickingPeriod = true },
        modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 4.dp),
        // Назад — не раньше начала истории, вперёд — не дальше сегодняшнего дня.
        canGoPrevious = period.canGoPrevious(data.book.historyStart),
        canGoNext = period.canGoNext(data.today),
    )
    // The sheet starts from the current period converted by toPick and offers only the years that
    // yearsWithData returns. Both picking and dismissing clear the flag, and on a pick the sheet
    // is closed before the new period is reported.
    if (pickingPeriod) {
        PeriodSheet(
            initial = period.toPick(),
            today = data.today,
            years = data.book.yearsWithData(),
            onPick = { pickingPeriod = false; onPeriodChange(it.toPeriod()) },
            onDismiss = { pickingPeriod = false },
        )
    }
}

/**
 * Центрированное сообщение пустого состояния: иконка, заголовок, текст
 * и необязательные действия.
 */
@Composable
fun CenteredNote(
    icon: String,
    title: String,
    text: String,
    modifier: Modifier = Modifier,
    actions: @Composable (() -> Unit)? = null,
) {
    // The 96 dp top padding places the note a fixed distance below the header. Centering is
    // horizontal only, since the column fills the width but not the height.
    Column(
        modifier
            .fillMaxWidth()
            .padding(start = 32.dp, top = 96.dp, end = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MtIcon(icon, size = 48.dp, tint = MonetaTheme.colors.onSurfaceVariant)
        Text(
            title,
            style = MonetaTheme.typography.titleMedium,
            color = MonetaTheme.colors.onSurface,
            textAlign = TextAlign.Center,
        )
        Text(
            text,
            style = MonetaTheme.typography.bodyMedium,
            color = MonetaTheme.colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // Actions come last under the text and share the same 12 dp spacing. When actions is null
        // nothing extra is drawn.
        actions?.invoke()
    }
}
