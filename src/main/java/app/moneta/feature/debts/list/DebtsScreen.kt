/*
 * Renders the debts screen from the view model's state: a header with a back button, then nothing
 * while loading, an empty-state prompt when there are no debts, or a lazy list of grouped debt
 * rows. Every exit goes through the Navigator: back, a new-debt entry route from either the
 * empty-state button or the FAB, and a person route built from the tapped row's payee id. The list
 * is assembled by private LazyListScope helpers, where group adds a titled section and rows adds
 * one keyed item per debt row. Settled rows stay hidden until toggled, and rememberSaveable keeps
 * that toggle across recreation.
 */
package app.moneta.feature.debts.list

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFab
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.money.Money
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.navigation.DebtEntryRoute
import app.moneta.core.navigation.DebtPersonRoute
import app.moneta.core.navigation.Navigator
import app.moneta.feature.debts.DebtPersonRow
import app.moneta.feature.debts.HeaderIconButton
import app.moneta.feature.debts.logic.DebtGroupUi
import app.moneta.feature.debts.logic.DebtRowUi

import org.koin.compose.viewmodel.koinViewModel

/** Список долгов: кто должен вам и кому должны вы; «Рассчитались» — закрытые. */
@Composable
fun DebtsScreen(navigator: Navigator) {
    // The view model comes from Koin, and its state flow is collected so each new DebtsUiState
    // recomposes the screen.
    val viewModel = koinViewModel<DebtsViewModel>()
    val state by viewModel.state.collectAsState()

    // A Box lets the FAB overlay the column and align to the bottom-end corner.
    Box(modifier = Modifier.fillMaxSize().background(MonetaTheme.colors.surface), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Spacing.space1),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HeaderIconButton("arrow_back", "Назад", navigator::navigateBack)
                Text(
                    "Долги",
                    Modifier.weight(1f),
                    style = MonetaTheme.typography.titleLarge,
                    color = MonetaTheme.colors.onSurface,
                )
            }

            // Copying the delegated state into a local val allows the smart cast to Content.
            // Loading shows only the header.
            when (val current = state) {
                DebtsUiState.Loading -> Unit
                is DebtsUiState.Content ->
                    if (!current.hasDebts) {
                        // The empty state's button opens the same new-debt entry route as the FAB.
                        EmptyDebts { navigator.navigateTo(DebtEntryRoute()) }
                    } else {
                        // The person route receives the payee id as the string form of its value.
                        DebtsList(current) { person -> navigator.navigateTo(DebtPersonRoute(person.value.toString())) }
                    }
            }
        }
        // FAB только при непустом списке; на пустом экране действие — кнопка пустого состояния.
        if ((state as? DebtsUiState.Content)?.hasDebts == true) {
            MtFab(
                onClick = { navigator.navigateTo(DebtEntryRoute()) },
                contentDescription = NEW_DEBT_DESCRIPTION,
                modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.space4),
            )
        }
    }
}

/**
 * The icon, texts and button are centred vertically and spaced evenly. The caller's onNewDebt
 * handles navigation.
 */
@Composable
private fun EmptyDebts(onNewDebt: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(Spacing.space6),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        MtIcon("handshake", size = 48.dp, tint = MonetaTheme.colors.onSurfaceVariant)
        Text("Долгов нет", style = MonetaTheme.typography.titleMedium, color = MonetaTheme.colors.onSurface)
        Text(
            "Когда дадите или возьмёте в долг, здесь появится человек и сальдо.",
            style = MonetaTheme.typography.bodyMedium,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
        MtButton("Записать долг", onNewDebt, icon = "add")
    }
}

/**
 * Builds a single lazy list in this order: summary tiles, owed-to-me group, I-owe group, an
 * optional missing-rate warning, the settled toggle and rows, help text, and bottom padding.
 */
@Composable
private fun DebtsList(content: DebtsUiState.Content, onOpenPerson: (PayeeId) -> Unit) {
    val groups = content.content
    // «Рассчитались» свёрнуты по умолчанию.
    var settledExpanded by rememberSaveable { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize()) {
        // The two summary tiles are always shown, even for a group whose rows are empty and whose
        // section group() therefore omits.
        item {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Spacing.space4),
                horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
                verticalAlignment = Alignment.Top,
            ) {
                SummaryTile("Мне должны", groups.owedToMe.total, Modifier.weight(1f))
                SummaryTile("Я должен", groups.iOwe.total, Modifier.weight(1f))
            }
        }
        // Each group adds a header and its rows only when it has rows, so a side with no debts
        // leaves no empty section.
        group("Мне должны", groups.owedToMe, onOpenPerson)
        group("Я должен", groups.iOwe, onOpenPerson)
        if (groups.missingRates.isNotEmpty()) {
            // Суммы в валютах без курса не вошли в итог — показываем, каких валют это касается.
            item {
                // The currency values are joined with a comma. For example, codes "A" and "B"
                // produce "Нет курса A, B — сумма не вошла в итог".
                Text(
                    "Нет курса ${groups.missingRates.joinToString(", ") { it.value }} — сумма не вошла в итог",
                    style = MonetaTheme.typography.bodySmall,
                    color = MonetaTheme.extendedColors.budgetWarn,
                    modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2),
                )
            }
        }
        // The toggle button is shown whenever settled rows exist, and its label shows their count
        // even when they are collapsed.
        if (groups.settled.isNotEmpty()) {
            item {
                MtButton(
                    "Рассчитались · ${groups.settled.size}",
                    { settledExpanded = !settledExpanded },
                    variant = ButtonVariant.Text,
                    icon = "done_all",
                    modifier = Modifier.padding(horizontal = Spacing.space2, vertical = Spacing.space2),
                )
            }
            // Settled rows are added to the list only while expanded, so collapsing them removes
            // their items.
            if (settledExpanded) rows(groups.settled, onOpenPerson)
        }
        item {
            Text(
                HELP_TEXT,
                style = MonetaTheme.typography.bodySmall,
                color = MonetaTheme.colors.onSurfaceVariant,
                modifier = Modifier.padding(Spacing.space4),
            )
        }
        // Отступ, чтобы FAB не перекрывал конец списка.
        item { Spacer(Modifier.height(88.dp)) }
    }
}

/**
 * Shows the group total, formatted without a sign, as the header's trailing text above the group's
 * rows.
 */
private fun LazyListScope.group(title: String, group: DebtGroupUi, onOpenPerson: (PayeeId) -> Unit) {
    if (group.rows.isEmpty()) return
    item { ListHeader(title, trailing = formatAmount(group.total, AmountSign.None)) }
    rows(group.rows, onOpenPerson)
}

private fun LazyListScope.rows(rows: List<DebtRowUi>, onOpenPerson: (PayeeId) -> Unit) {
    // The key joins the payee id value with the amount's currency value, or with nothing when
    // amount is null. For example, payee 7 in currency "X" gives "7X". LazyColumn requires keys to
    // be unique across all items, so each payee–currency pair may appear only once across the
    // owed, owing and settled lists.
    items(rows, key = { "${it.payeeId.value}${it.amount?.currency?.value ?: ""}" }) { row ->
        DebtPersonRow(row) { onOpenPerson(row.payeeId) }
    }
}

/**
 * A rounded, filled tile showing a label over a total. The caller's modifier is applied first, so
 * the weight set in DebtsList decides the tile's width.
 */
@Composable
private fun SummaryTile(title: String, total: Money, modifier: Modifier) {
    val colors = MonetaTheme.colors
    Column(
        modifier = modifier
            .clip(MtShapes.lg)
            .background(colors.surfaceContainerLow)
            .padding(Spacing.space3),
        verticalArrangement = Arrangement.spacedBy(Spacing.space1),
    ) {
        Text(title, style = MonetaTheme.typography.labelMedium, color = colors.onSurfaceVariant)
        // The unsigned total goes through withCurrencyGlyphs and is limited to one line so a long
        // amount does not make the tile taller.
        Text(
            withCurrencyGlyphs(formatAmount(total, AmountSign.None)),
            style = MonetaTheme.amountTypography.medium,
            color = colors.onSurface,
            maxLines = 1,
        )
    }
}

/** Пояснение к сальдо внизу списка. */
const val HELP_TEXT =
    "Сальдо — сумма долговых операций с человеком: дал, взял, вернули. Долг в другой валюте показывается в ней."

/** Контент-описание FAB. */
const val NEW_DEBT_DESCRIPTION = "Новая долговая операция"
