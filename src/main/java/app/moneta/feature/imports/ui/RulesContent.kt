/*
 * Renders the import flow's rule-selection step from an ImportUiState.RuleSelection snapshot,
 * turning each candidate into a RuleRow and sending user intent back through ImportActions.
 * RulesContent derives counts and rows from the state on each recomposition, lays out a fixed
 * preamble and header above a scrolling list, and hands each row to RuleItem. No selection state
 * is kept here: checking a row or pressing select-all only calls actions, and checkboxes change
 * only when a new RuleSelection arrives.
 */
package app.moneta.feature.imports.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.Amount
import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.feature.imports.ImportUiState
import app.moneta.feature.imports.ui.model.RuleRow
import app.moneta.feature.imports.ui.model.rulesHeader
import app.moneta.feature.imports.ui.model.ruleRow
import app.moneta.feature.imports.ui.model.selectAllLabel

/** Body of the rules step: an explanatory preamble, a header row with a select-all button, and
 * the list of rules, each with a checkbox, its title/subtitle (and optional note), and its amount. */
@Composable
fun RulesContent(
    state: ImportUiState.RuleSelection,
    actions: ImportActions,
    modifier: Modifier = Modifier,
) {
    // These two counts feed the header text and the select-all label, and decide which way the
    // button acts.
    val total = state.candidates.size
    val selectedCount = state.selected.size
    // A row is checked when its candidate's zenId is in state.selected; rows keep candidate order
    // and are rebuilt on every recomposition.
    val rules = state.candidates.map { candidate ->
        ruleRow(candidate, candidate.zenId in state.selected)
    }
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                start = Spacing.space4,
                end = Spacing.space4,
                bottom = Spacing.space2,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.space2),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Отмеченные правила станут регулярными операциями: они видны в ленте " +
                    "как запланированные и проводятся только вашим подтверждением. В конверты бюджета " +
                    "они не входят — у конверта показываются справочно. Будущие напоминания Дзен-мани " +
                    "не переносятся, уже проведённые пришли обычными операциями.",
                color = MonetaTheme.colors.onSurfaceVariant,
                style = MonetaTheme.typography.bodyMedium,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = rulesHeader(total),
                    color = MonetaTheme.colors.onSurfaceVariant,
                    style = MonetaTheme.typography.labelLarge,
                )
                // Worked cases: 3 of 5 selected passes true, 5 of 5 passes false, and an empty
                // batch (total 0) passes true rather than clearing.
                MtButton(
                    text = selectAllLabel(selectedCount, total),
                    onClick = {
                        // Any state short of fully selected selects the whole batch;
                        // an all-selected batch clears it.
                        actions.onSetAllRules(total <= 0 || selectedCount != total)
                    },
                    variant = ButtonVariant.Text,
                )
            }
        }
        // weight(1f) gives the list only the height left under the preamble and header, so the
        // rules scroll while the text and button stay in place.
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Keying by zenId keeps each item's identity while check states change; LazyColumn
            // requires unique keys, so duplicate zenIds among candidates would fail here.
            items(rules, key = { it.zenId }) { row ->
                RuleItem(
                    row = row,
                    onToggle = { actions.onToggleRule(row.zenId) },
                )
            }
        }
    }
}

/** One selectable rule: checkbox, title + subtitle (+ note), and its amount. */
@Composable
private fun RuleItem(row: RuleRow, onToggle: () -> Unit) {
    // Read once so the subtitle and note share one colour lookup.
    val onSurface = MonetaTheme.colors.onSurface
    val onVariant = MonetaTheme.colors.onSurfaceVariant
    // toggleable on the whole Row makes the entire row the tap target and the accessibility
    // checkbox; the new value is ignored and onToggle alone decides the flip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .toggleable(
                value = row.checked,
                role = Role.Checkbox,
                onValueChange = { onToggle() },
            )
            .padding(start = Spacing.space2, top = Spacing.space1, end = Spacing.space4, bottom = Spacing.space1),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With onCheckedChange null the Checkbox only shows state and takes no taps itself, so a
        // tap is handled once, by the row.
        Checkbox(
            checked = row.checked,
            onCheckedChange = null,
            modifier = Modifier.width(40.dp),
            colors = CheckboxDefaults.colors(
                checkedColor = MonetaTheme.colors.primary,
                uncheckedColor = MonetaTheme.colors.onSurfaceVariant,
                checkmarkColor = MonetaTheme.colors.onPrimary,
            ),
        )
        // weight(1f) makes the text column take the width between checkbox and amount, so a long
        // title is cut off instead of pushing the amount out.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the title is limited to one line; subtitle and note may wrap.
            Text(
                text = row.title,
                color = onSurface,
                style = MonetaTheme.typography.bodyLarge,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = row.subtitle,
                color = onVariant,
                style = MonetaTheme.typography.bodySmall,
            )
            // The note line appears only when the row has one; a null note adds nothing.
            row.note?.let { note -> Text(text = note, color = onVariant, style = MonetaTheme.typography.bodySmall) }
        }
        // The amount sits at the row's end, styled by its amountKind.
        Amount(money = row.amount, kind = row.amountKind)
    }
}
