/*
 * Renders the recurring-rules screen. The route gets a view model from Koin, collects its state
 * flow and passes each snapshot, along with navigation callbacks, to a stateless screen. While
 * loading, the screen shows only the header. When the ready list is empty, it shows a placeholder
 * with a create button. Otherwise it shows a lazy list with active and finished sections and a
 * help note at the end. Tapping a row opens the form route with the rule id as a string. The
 * floating create button appears only when the list is ready and non-empty.
 */
package app.moneta.feature.operations.recurring

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.Amount
import app.moneta.core.designsystem.component.CategoryAvatar
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFab
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs
import app.moneta.core.model.recurring.RecurringOperationId
import app.moneta.core.navigation.Navigator
import app.moneta.core.navigation.RecurringFormRoute
import app.moneta.feature.operations.recurring.logic.RecurringListUi
import app.moneta.feature.operations.recurring.logic.RecurringRowUi

import org.koin.compose.viewmodel.koinViewModel

/**
 * "Регулярные" — the list of active and finished recurring rules. Rules are only authored
 * here; the confirmations they generate wait in the feed. Rows open the form; the FAB creates a
 * new rule.
 */
@Composable
fun RecurringListRoute(navigator: Navigator) {
    // The view model is resolved from the Koin graph, not constructed here, so its dependencies
    // come from the Koin modules.
    val viewModel: RecurringListViewModel = koinViewModel()
    // `collectAsState` recomposes on every emission of the state flow, and the delegate unwraps
    // it, so `state` is a plain snapshot of `RecurringListState`.
    val state by viewModel.state.collectAsState()
    // `RecurringFormRoute` takes `recurringId` as a string, so the id's value is converted with
    // `toString`. `onNew` passes no id and relies on the route's default.
    RecurringListScreen(
        state = state,
        onBack = navigator::navigateBack,
        onOpen = { navigator.navigateTo(RecurringFormRoute(recurringId = it.value.toString())) },
        onNew = { navigator.navigateTo(RecurringFormRoute()) },
    )
}

@Composable
private fun RecurringListScreen(
    state: RecurringListState,
    onBack: () -> Unit,
    onOpen: (RecurringOperationId) -> Unit,
    onNew: () -> Unit,
) {
    // The outer `Box` holds the FAB so it can be pinned to the bottom-end corner above the
    // scrolling list, which a `Column` child could not do.
    Box(Modifier.fillMaxSize().background(MonetaTheme.colors.surface)) {
        Column(Modifier.fillMaxSize()) {
            RulesHeader(onBack = onBack)
            when (state) {
                // The loading state draws only the header, with no progress indicator.
                RecurringListState.Loading -> Unit
                is RecurringListState.Ready -> {
                    // Emptiness is decided by `RecurringListUi.isEmpty`, not by checking the
                    // active and finished lists here.
                    if (state.list.isEmpty) EmptyRules(onNew) else RuleList(state.list, onOpen)
                }
            }
        }
        // The ready and non-empty check repeats the branch above because the FAB lives outside the
        // `Column`. In the empty state, the button inside `EmptyRules` takes its place.
        if (state is RecurringListState.Ready && !state.list.isEmpty) {
            MtFab(
                onClick = onNew,
                contentDescription = NEW_RULE,
                modifier = Modifier.align(Alignment.BottomEnd).padding(Spacing.space4),
            )
        }
    }
}

@Composable
private fun RulesHeader(onBack: () -> Unit) {
    // This is a fixed 64dp bar. The title takes the width left after the back button through its
    // weight.
    Row(
        modifier = Modifier.fillMaxWidth().height(64.dp).padding(horizontal = Spacing.space1),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is a 48dp circular touch target. `clip` comes before `clickable` so the ripple
        // stays round.
        Box(
            modifier =
                Modifier.size(48.dp)
                    .clip(MtShapes.full)
                    .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            MtIcon("arrow_back", contentDescription = "Назад", tint = MonetaTheme.colors.onSurface)
        }
        // The title is limited to one line so a long string cannot grow the fixed-height bar.
        Text(
            text = "Регулярные",
            style = MonetaTheme.typography.titleLarge,
            color = MonetaTheme.colors.onSurface,
            maxLines = 1,
            modifier = Modifier.weight(1f).padding(horizontal = Spacing.space1),
        )
    }
}

@Composable
private fun RuleList(
    ui: RecurringListUi,
    onOpen: (RecurringOperationId) -> Unit,
) {
    // Item keys must be unique across the whole list. Captions use fixed string keys and rows use
    // their id's string, so the same id in both sections would make `LazyColumn` throw.
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // Each section, caption included, appears only when it has rows. For example, 3 active
        // rules and 0 finished rules produce "Активные · 3" followed by three rows and no finished
        // caption.
        if (ui.active.isNotEmpty()) {
            item("active-caption") {
                Caption(start = "Активные · ${ui.active.size}", end = "следующая")
            }
            items(ui.active, key = { it.id.value.toString() }) { row ->
                RuleRow(row, onClick = { onOpen(row.id) })
            }
        }
        if (ui.finished.isNotEmpty()) {
            item("finished-caption") {
                // The finished caption has no right-hand label and gets `space4` of top padding
                // instead of the default `space2`, which separates it from the active rows above.
                Caption(start = "Завершённые · ${ui.finished.size}", end = null, topPadding = Spacing.space4)
            }
            // Finished rows are dimmed to `FINISHED_ALPHA` but stay clickable and open the same
            // form as active rows.
            items(ui.finished, key = { it.id.value.toString() }) { row ->
                RuleRow(row, onClick = { onOpen(row.id) }, modifier = Modifier.alpha(FINISHED_ALPHA))
            }
        }
        // The help note is always the last item whenever the list is shown, even if only one
        // section is present.
        item("help") {
            Text(
                text = HELP,
                style = MonetaTheme.typography.bodySmall,
                color = MonetaTheme.colors.onSurfaceVariant,
                modifier = Modifier.padding(Spacing.space4),
            )
        }
    }
}

@Composable
private fun Caption(
    start: String,
    end: String?,
    topPadding: Dp = Spacing.space2,
) {
    // `SpaceBetween` pushes the optional end label to the right edge. When `end` is null, only the
    // start label is drawn.
    Row(
        modifier =
            Modifier.fillMaxWidth()
                .padding(start = Spacing.space4, end = Spacing.space4, top = topPadding, bottom = Spacing.space1),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = start,
            style = MonetaTheme.typography.labelMedium,
            color = MonetaTheme.colors.onSurfaceVariant,
        )
        if (end != null) {
            Text(
                text = end,
                style = MonetaTheme.typography.labelMedium,
                color = MonetaTheme.colors.onSurfaceVariant,
            )
        }
    }
}

/** One rule: avatar · title + subtitle · amount + next occurrence. The whole row is a button. */
@Composable
private fun RuleRow(
    ui: RecurringRowUi,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MonetaTheme.colors
    // The caller's modifier is applied first, so the finished-row alpha dims the background,
    // ripple and content together.
    Row(
        modifier =
            modifier.fillMaxWidth()
                .heightIn(min = 64.dp)
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = Spacing.space4, vertical = Spacing.space2),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        // Category avatars use `CategoryAvatar`. A transfer has no category, so it gets a 40dp
        // neutral circle with an exchange icon drawn here.
        when (val avatar = ui.avatar) {
            is OperationAvatar.Category -> CategoryAvatar(avatar.icon, avatar.color)
            OperationAvatar.Transfer ->
                Box(
                    modifier =
                        Modifier.size(40.dp)
                            .clip(MtShapes.full)
                            .background(colors.surfaceContainerHighest),
                    contentAlignment = Alignment.Center,
                ) {
                    MtIcon("currency_exchange", tint = colors.onSurfaceVariant)
                }
        }
        // The text column's weight gives it whatever width the avatar and amount leave, so the
        // amount keeps its natural width and long titles ellipsize instead.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = ui.title,
                style = MonetaTheme.typography.bodyLarge,
                color = colors.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle goes through `withCurrencyGlyphs` before display, while the title is
            // shown as given.
            Text(
                text = ui.subtitle.withCurrencyGlyphs(),
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            Amount(
                money = ui.amount,
                kind = ui.amountKind,
                style = MonetaTheme.amountTypography.medium,
            )
            // `next` arrives already formatted in `RecurringRowUi` and is shown on one line under
            // the amount.
            Text(
                text = ui.next,
                style = MonetaTheme.typography.bodySmall,
                color = colors.onSurfaceVariant,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun EmptyRules(onNew: () -> Unit) {
    val colors = MonetaTheme.colors
    // `spacedBy` with `CenterVertically` both spaces the children and centers the whole group in
    // the screen height.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = Spacing.space8),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.space2, Alignment.CenterVertically),
    ) {
        // The icon is tinted with the theme's `planned` extended color, not a standard Material
        // color.
        MtIcon("event_repeat", tint = MonetaTheme.extendedColors.planned, size = 40.dp)
        Text(
            text = "Регулярных пока нет",
            style = MonetaTheme.typography.titleMedium,
            color = colors.onSurface,
            textAlign = TextAlign.Center,
        )
        Text(
            text = EMPTY_TEXT,
            style = MonetaTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        MtButton(
            text = NEW_RULE,
            onClick = onNew,
            icon = "add",
            modifier = Modifier.padding(top = Spacing.space2),
        )
    }
}

/**
 * This is the opacity for finished rows in `RuleList`: 0.64 leaves them readable but visibly
 * secondary to active ones.
 */
private const val FINISHED_ALPHA = 0.64f
private const val HELP = "Регулярные сами не проводятся: в ленте они ждут «Провести» или «Пропустить»."
/**
 * This string is used both as the FAB's content description and as the empty-state button label.
 */
private const val NEW_RULE = "Новая регулярная"
private const val EMPTY_TITLE = "Регулярных пока нет"
private const val EMPTY_TEXT =
    "Аренда, подписки, зарплата — заведите один раз, и они будут ждать в ленте подтверждения."
