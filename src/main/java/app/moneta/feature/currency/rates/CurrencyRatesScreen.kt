/*
 * Shows the exchange-rate list with a refresh card on top and a floating calculator button over
 * it. CurrencyRatesScreen collects the view model's state and passes it, together with the view
 * model's refresh, to CurrencyRatesContent. CurrencyRatesContent depends only on the state and
 * callbacks it is given. It builds a lazy list: RefreshCard first, then either a hint for an empty
 * list or one RateRow per row, which opens that currency when tapped. CurrencyAvatar draws the
 * round symbol badge on each row and is public.
 */
package app.moneta.feature.currency.rates

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtExtendedFab
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatRate
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.RateSource
import app.moneta.feature.currency.ui.CurrencyTopBar
import app.moneta.feature.currency.ui.formatDate
import app.moneta.feature.currency.ui.refreshStatusText
import app.moneta.feature.currency.ui.sourceLabel

import kotlinx.datetime.LocalDate

import org.koin.compose.viewmodel.koinViewModel

@Composable
fun CurrencyRatesScreen(
    onBack: () -> Unit,
    onOpenCurrency: (CurrencyCode) -> Unit,
    onOpenCalculator: () -> Unit,
    viewModel: CurrencyRatesViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen gathers no state updates while it is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The bound reference viewModel::refresh goes straight to the refresh button, so a tap calls
    // the view model with no extra wrapping.
    CurrencyRatesContent(state, onBack, viewModel::refresh, onOpenCurrency, onOpenCalculator)
}

@Composable
fun CurrencyRatesContent(
    state: CurrencyRatesState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpenCurrency: (CurrencyCode) -> Unit,
    onOpenCalculator: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    Column(modifier.fillMaxSize().background(colors.surface)) {
        CurrencyTopBar("Курсы валют", onBack)
        // weight(1f) gives this Box all the height left below the top bar. The list scrolls inside
        // that space, and the button is anchored to the Box's bottom-end corner.
        Box(Modifier.weight(1f)) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 88.dp),
            ) {
                item { RefreshCard(state.refresh, state.today, onRefresh) }
                item { Spacer(Modifier.height(Spacing.space2)) }
                // The hint replaces the rows only when there are none. The refresh card above it
                // still shows, so a refresh can be started even then.
                if (state.rows.isEmpty()) {
                    item {
                        Text(
                            "Курсы нужны, когда есть счёт в другой валюте. Добавьте такой счёт — курс загрузится сам.",
                            Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2),
                            colors.onSurfaceVariant,
                            style = MonetaTheme.typography.bodyMedium,
                        )
                    }
                }
                // Rows are keyed by the currency code string, so each row keeps its identity when
                // the list changes. LazyColumn requires unique keys, so state.rows must not repeat
                // a currency.
                items(state.rows, key = { it.currency.value }) { row ->
                    RateRow(row, state.today, { onOpenCurrency(row.currency) })
                }
            }
            MtExtendedFab(
                "Калькулятор",
                onOpenCalculator,
                Modifier.align(Alignment.BottomEnd).padding(Spacing.space4),
                "calculate",
            )
        }
    }
}

/**
 * Shows where rates come from, a status line and a refresh button. refreshStatusText builds the
 * text from the status and date. Its isError flag switches the text to the error color.
 */
@Composable
private fun RefreshCard(status: RefreshStatus, date: LocalDate, onRefresh: () -> Unit) {
    val colors = MonetaTheme.colors
    val statusText = refreshStatusText(status, date)
    // This one flag does two jobs: it shows the progress bar and it disables the button. So no
    // second refresh can start from this card while one is running.
    val inProgress = status == RefreshStatus.InProgress
    Column(
        Modifier.padding(horizontal = Spacing.space4).fillMaxWidth()
            .clip(MtShapes.lg).background(colors.surfaceContainerLow).padding(Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
            verticalAlignment = Alignment.Top,
        ) {
            MtIcon("sync", tint = colors.primary)
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "ЦБ Армении · раз в день",
                    color = colors.onSurface,
                    style = MonetaTheme.typography.titleSmall,
                )
                Text(
                    statusText.text,
                    color = if (statusText.isError) colors.error else colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                )
            }
        }
        if (inProgress) {
            LinearProgressIndicator(Modifier.fillMaxWidth(), color = colors.primary)
        }
        MtButton(
            "Обновить",
            onRefresh,
            variant = ButtonVariant.Tonal,
            icon = "sync",
            enabled = !inProgress,
        )
    }
}

/**
 * Shows one currency: avatar, code, a subtitle with the rate's date and source, and the rate value
 * on the right. A row with no rate gets a placeholder subtitle and no value.
 */
@Composable
private fun RateRow(row: CurrencyRateRow, date: LocalDate, onClick: () -> Unit) {
    val colors = MonetaTheme.colors
    val rate = row.rate
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clickable(onClick = onClick)
            .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CurrencyAvatar(row.currency)
        Column(Modifier.weight(1f)) {
            Text(row.currency.value, color = colors.onSurface, style = MonetaTheme.typography.titleMedium)
            Row(
                horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // rate?.source is null when there is no rate, so the pencil icon appears only for
                // rates whose source is MANUAL.
                if (rate?.source == RateSource.MANUAL) {
                    MtIcon("edit", size = 14.dp, tint = colors.onSurfaceVariant)
                }
                // formatDate gets both the rate's own date and state.today. Keeping the text to
                // one line, with an ellipsis, holds the row near its 64 dp minimum height.
                Text(
                    if (rate == null) "курса ещё нет" else "${formatDate(rate.date, date)} · ${sourceLabel(rate.source, true)}",
                    color = colors.onSurfaceVariant,
                    style = MonetaTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
        }
        // The formatted rate is joined to a fixed currency sign by a non-breaking space, so the
        // sign never wraps apart from the number. withCurrencyGlyphs is then applied to the whole
        // string.
        if (rate != null) {
            Text(
                "${formatRate(rate.rate)}\u00a0\u058F".withCurrencyGlyphs(),
                color = colors.onSurface,
                softWrap = false,
                maxLines = 1,
                style = MonetaTheme.amountTypography.medium,
            )
        }
    }
}

@Composable
fun CurrencyAvatar(currency: CurrencyCode) {
    val colors = MonetaTheme.colors
    Box(
        Modifier.size(40.dp).clip(MtShapes.full).background(colors.surfaceContainerHigh),
        contentAlignment = Alignment.Center,
    ) {
        // currencySymbol's result is cut to at most three characters so it fits the 40 dp circle.
        // For example, a four-character symbol shows only its first three.
        Text(
            currencySymbol(currency).take(3).withCurrencyGlyphs(),
            color = colors.onSurfaceVariant,
            softWrap = false,
            maxLines = 1,
            style = MonetaTheme.typography.titleSmall,
        )
    }
}
