/*
 * Renders the accounts tab. A screen composable gets AccountsViewModel through Koin, collects its
 * state and passes it to a lazy list with a total card, the in-budget and off-budget groups, a
 * debts summary and a collapsible block of hidden accounts. The list never navigates by itself:
 * every tap is a callback that the top-level composable turns into a Navigator.navigateTo call
 * with an editor, debts or debt-entry route. Two UI flags live in rememberSaveable. One says
 * whether the FAB menu is open, which also decides whether back is intercepted; the other says
 * whether hidden accounts are expanded. The list is built by LazyListScope extension helpers that
 * add header and row items, and they skip empty groups.
 */
package app.moneta.feature.accounts.list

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.Amount
import app.moneta.core.designsystem.component.AccountRow
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.FabMenuItem
import app.moneta.core.designsystem.component.MtFabMenu
import app.moneta.core.designsystem.component.ListHeader
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.navigation.AccountEditorRoute
import app.moneta.core.navigation.DebtEntryRoute
import app.moneta.core.navigation.DebtsRoute
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.OperationEditorRoute
import app.moneta.feature.accounts.logic.AccountGroup
import app.moneta.feature.accounts.logic.AccountItem
import app.moneta.feature.accounts.logic.AccountsSummary
import app.moneta.feature.accounts.logic.DebtsGroup

import org.koin.compose.viewmodel.koinViewModel

/**
 * Accounts — what I have: total card, grouped accounts, debts summary. Tap a row opens the account editor for
 * that account. Trailing [MtFabMenu]: «Операция» → the operation editor, «Долг» → the debt entry, «Счёт» →
 * the account editor.
 */
@Composable
fun AccountsScreen(navigator: Navigator) {
    // The view model comes from Koin's Compose integration, and its state flow is collected, so
    // each new AccountsUiState value recomposes the screen.
    val viewModel: AccountsViewModel = koinViewModel()
    val state by viewModel.state.collectAsState()
    // Saved across configuration changes, so after a rotation an open menu stays open and the back
    // handler below stays enabled to match.
    var fabOpen by rememberSaveable { mutableStateOf(false) }

    // While the FAB menu is open, the system/gesture back closes the menu rather than
    // leaving the screen.
    NavigationBackHandler(state = rememberNavigationEventState(NavigationEventInfo.None), isBackEnabled = fabOpen, onBackCompleted = {
        fabOpen = false
    })

    // The FAB menu is placed after the content in the same Box, so it is drawn on top of the list.
    Box(modifier = Modifier.fillMaxSize()) {
        // onAdd opens the account editor without an id, while onOpen passes the tapped AccountId
        // as a string. The empty-state button and the «Счёт» menu item therefore lead to the same
        // route.
        AccountsContent(
            state = state,
            onAdd = { navigator.navigateTo(AccountEditorRoute()) },
            onOpen = { navigator.navigateTo(AccountEditorRoute(it.value.toString())) },
            onOpenDebts = { navigator.navigateTo(DebtsRoute) },
        )

        // The menu only mirrors fabOpen and reports toggles back through onExpandedChange. Because
        // the flag lives here, the back handler can close the menu by clearing it.
        MtFabMenu(
            expanded = fabOpen,
            onExpandedChange = { fabOpen = it },
            items =
                listOf(
                    FabMenuItem("Операция", "receipt_long") { navigator.navigateTo(OperationEditorRoute()) },
                    FabMenuItem("Долг", "handshake") { navigator.navigateTo(DebtEntryRoute()) },
                    FabMenuItem("Счёт", "account_balance_wallet") { navigator.navigateTo(AccountEditorRoute()) },
                ),
        )
    }
}

@Composable
private fun AccountsContent(
    state: AccountsUiState,
    onAdd: () -> Unit,
    onOpen: (AccountId) -> Unit,
    onOpenDebts: () -> Unit,
) {
    val colors = MonetaTheme.colors
    Column(Modifier.fillMaxSize().background(colors.surface)) {
        Row(
            Modifier.fillMaxWidth().height(64.dp).padding(start = Spacing.space4, end = Spacing.space1),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Счета", Modifier.weight(1f), color = colors.onSurface, style = MonetaTheme.typography.headlineSmall)
        }
        // Loading draws only the title row, with no spinner or placeholder, until a Content state
        // arrives.
        when (state) {
            AccountsUiState.Loading -> Unit
            is AccountsUiState.Content -> AccountsList(state, onAdd, onOpen, onOpenDebts)
        }
    }
}

@Composable
private fun AccountsList(
    content: AccountsUiState.Content,
    onAdd: () -> Unit,
    onOpen: (AccountId) -> Unit,
    onOpenDebts: () -> Unit,
) {
    val summary = content.summary
    var showHidden by rememberSaveable { mutableStateOf(false) }
    // The emptiness check covers the two groups and the hidden list but not debts, so the «Счетов
    // пока нет» prompt can appear alongside a debts section.
    val empty = summary.inBudget.items.isEmpty() && summary.offBudget.items.isEmpty() && summary.hidden.isEmpty()

    LazyColumn(Modifier.fillMaxSize()) {
        // The total card is always the first item, even when there are no accounts at all.
        item { TotalCard(content) }
        if (empty) {
            item {
                Column(
                    Modifier.fillMaxWidth().padding(Spacing.space6),
                    verticalArrangement = Arrangement.spacedBy(Spacing.space3),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Счетов пока нет", style = MonetaTheme.typography.bodyLarge, color = MonetaTheme.colors.onSurfaceVariant)
                    MtButton("Добавить счёт", onClick = onAdd, icon = "add")
                }
            }
        }
        // A group with no items adds nothing. Only the in-budget header gets the primary icon
        // tint; the off-budget one uses Color.Unspecified.
        group(summary.inBudget, "В бюджете", "donut_large", primaryIcon = true, onOpen)
        group(summary.offBudget, "Вне бюджета", "visibility", primaryIcon = false, onOpen)
        // The debts section exists only when the summary carries a DebtsGroup.
        summary.debts?.let { debtsGroup(it, content.mainCurrency, onOpenDebts) }
        // The toggle shows the hidden count, so three hidden accounts give «Скрытые и закрытые ·
        // 3», and its icon flips with showHidden.
        if (summary.hidden.isNotEmpty()) {
            item {
                MtButton(
                    text = "Скрытые и закрытые · ${summary.hidden.size}",
                    onClick = { showHidden = !showHidden },
                    variant = ButtonVariant.Text,
                    icon = if (showHidden) "visibility" else "visibility_off",
                    modifier = Modifier.padding(horizontal = Spacing.space2, vertical = Spacing.space2),
                )
            }
            // Hidden rows are added to the list only while expanded, so collapsing removes those
            // items rather than just hiding them.
            if (showHidden) rows(summary.hidden, onOpen)
        }
        item { Spacer(Modifier.height(Spacing.space16)) }
    }
}

/**
 * Adds a header carrying the group's total formatted with AmountSign.Auto, followed by one row per
 * account. An empty group returns before adding any item, so no bare header appears.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.group(
    group: AccountGroup,
    title: String,
    icon: String,
    primaryIcon: Boolean,
    onOpen: (AccountId) -> Unit,
) {
    if (group.items.isEmpty()) return
    item {
        ListHeader(
            title = title,
            icon = icon,
            iconTint = if (primaryIcon) MonetaTheme.colors.primary else Color.Unspecified,
            trailing = formatAmount(group.total, AmountSign.Auto),
        )
    }
    rows(group.items, onOpen)
}

/**
 * Adds the debts header with the net amount, then either one settled row or up to two direction
 * rows, each calling onOpen, which the screen wires to the debts route. If debts are not settled
 * but both amounts are zero and both name strings are empty, only the header is added.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.debtsGroup(
    debts: DebtsGroup,
    main: CurrencyCode,
    onOpen: () -> Unit,
) {
    item { ListHeader(title = "Долги", icon = "handshake", trailing = formatAmount(debts.net, AmountSign.Auto)) }
    if (debts.allSettled) {
        // The settled row shows a zero amount in the main currency with an empty subtitle, and the
        // early return keeps the direction rows out.
        item { AccountRow(ALL_SETTLED_TITLE, "", "done_all", Money.zero(main), onOpen) }
        return
    }
    // A direction row appears when its amount is nonzero or when names are listed, so a zero
    // amount with names still gets a row.
    if (debts.owedToMe.amountMinor != 0L || debts.namesOwedToMe.isNotEmpty()) {
        item { AccountRow(OWED_TO_ME_TITLE, debts.namesOwedToMe, "call_made", debts.owedToMe, onOpen) }
    }
    if (debts.iOwe.amountMinor != 0L || debts.namesIOwe.isNotEmpty()) {
        // iOwe is negated for display, so a stored 150000 minor units shows as −150000, while
        // owedToMe keeps its own sign.
        item { AccountRow(I_OWE_TITLE, debts.namesIOwe, "call_received", -debts.iOwe, onOpen) }
    }
}

private fun androidx.compose.foundation.lazy.LazyListScope.rows(
    accounts: List<AccountItem>,
    onOpen: (AccountId) -> Unit,
) {
    // Each row's key is its account id as a string, so Compose keeps each row's item state tied to
    // its account when the list reorders. LazyColumn requires unique keys, so two items with the
    // same id would fail at runtime.
    items(accounts.size, key = { accounts[it].id.value.toString() }) { index ->
        val item = accounts[index]
        AccountRow(
            name = item.name,
            subtitle = item.subtitle,
            icon = item.icon,
            balance = item.balance,
            onClick = { onOpen(item.id) },
            convertedBalance = item.converted,
            budgetLabel = if (item.offBudgetLabel) OFF_BUDGET_LABEL else null,
        )
    }
}

@Composable
private fun TotalCard(content: AccountsUiState.Content) {
    val tokens = MonetaTheme.colors
    val summary = content.summary
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.space4)
                .clip(MtShapes.lg)
                .background(tokens.primaryContainer)
                .padding(Spacing.space4),
        verticalArrangement = Arrangement.spacedBy(Spacing.space1),
    ) {
        // Debts count on the card only when a DebtsGroup exists and is not fully settled. This one
        // value drives the title, the amount and the breakdown caption.
        val debtsIncluded = summary.debts?.takeIf { !it.allSettled }
        Text(
            text = if (debtsIncluded != null) TOTAL_WITH_DEBTS_TITLE else TOTAL_TITLE,
            style = MonetaTheme.typography.labelMedium,
            color = tokens.onPrimaryContainer,
        )
        // With an accounts total of 1000 and a debts net of −200, the card shows 800.
        Amount(
            if (debtsIncluded != null) summary.total.plus(debtsIncluded.net) else summary.total,
            kind = AmountKind.Balance,
            style = MonetaTheme.amountTypography.large,
            color = tokens.onPrimaryContainer,
        )
        if (debtsIncluded != null) {
            // Splits the shown sum back into its parts, for example «счета 1000 · долги −200». The
            // accounts part is formatted with AmountSign.Auto and the debts part with
            // AmountSign.Explicit.
            CardCaption("счета ${formatAmount(summary.total, AmountSign.Auto)} · долги ${formatAmount(debtsIncluded.net, AmountSign.Explicit)}", null)
        }
        // Without a chosen main currency, the card still totals in content.mainCurrency and names
        // that currency by its symbol.
        if (!content.mainCurrencyChosen) {
            CardCaption("Основная валюта не выбрана — итог в ${currencySymbol(content.mainCurrency)}", null)
        }
        // The rates caption, when present, gets the sync icon. The missing-rates warning below it
        // uses the budgetWarn color instead of the card's on-color.
        summary.ratesCaption?.let { CardCaption(it, icon = "sync") }
        missingRatesText(summary)?.let { text ->
            Text(text, style = MonetaTheme.typography.bodySmall, color = MonetaTheme.extendedColors.budgetWarn)
        }
    }
}

/** One caption line with an optional leading icon, in the card's on-color. */
@Composable
private fun CardCaption(
    text: String,
    icon: String?,
) {
    val onColor = MonetaTheme.colors.onPrimaryContainer
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { MtIcon(name = it, size = 14.dp, tint = onColor) }
        // withCurrencyGlyphs is applied to every caption, including those built from formatAmount
        // output.
        Text(text.withCurrencyGlyphs(), style = MonetaTheme.typography.bodySmall, color = onColor)
    }
}

/**
 * These strings are internal, so code elsewhere in the module can use the same text.
 */
internal const val TOTAL_TITLE = "Всего в основной валюте"
internal const val TOTAL_WITH_DEBTS_TITLE = "Всего, с долгами"
internal const val ALL_SETTLED_TITLE = "Все рассчитались"
internal const val OWED_TO_ME_TITLE = "Мне должны"
internal const val I_OWE_TITLE = "Я должен"
internal const val OFF_BUDGET_LABEL = "вне бюджета"

/**
 * The "нет курса" warning text for [summary]: `null` when no rate is missing; one missing code → singular
 * ("Нет курса USD …"), several → plural ("Нет курсов USD, EUR …") so the copy matches the count.
 */
private fun missingRatesText(summary: AccountsSummary): String? {
    // The count sets the wording of both halves: one code gives «курса … счёт не вошёл», several
    // give «курсов … счета не вошли», with the codes joined in missingRates order.
    val codes = summary.missingRates.map { it.value }
    return when (codes.size) {
        0 -> null
        1 -> "Нет курса ${codes.single()} — счёт не вошёл в итог"
        else -> "Нет курсов ${codes.joinToString(", ")} — счета не вошли в итог"
    }
}
