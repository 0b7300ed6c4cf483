/*
 * Shows a single-choice list in a modal bottom sheet, with a title, an optional hint and a
 * scrollable radio group built from value-label pairs. The caller owns the selection: it passes
 * the current value in and receives picks through onSelect. A row click calls onSelect before
 * onDismiss, so the new value is delivered before the sheet closes.
 */
package app.moneta.feature.backup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.designsystem.theme.withCurrencyGlyphs

/** Single-choice bottom sheet; picking an option selects it and dismisses the sheet. */
@Composable
internal fun <T> OptionSheet(
    title: String,
    hint: String?,
    options: List<Pair<T, String>>,
    selected: T?,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MonetaTheme.colors
    val type = MonetaTheme.typography
    // Swiping the sheet away or tapping the scrim calls only onDismiss, so the selection stays
    // unchanged.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = MtShapes.sheet,
        containerColor = colors.surfaceContainerLow,
        scrimColor = colors.scrim,
    ) {
        DialogSystemBars()
        // navigationBarsPadding keeps the last row clear of the system navigation bar.
        Column(Modifier.navigationBarsPadding().padding(bottom = Spacing.space4)) {
            Column(
                Modifier.padding(horizontal = Spacing.space4),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(title, color = colors.onSurface, style = type.titleMedium)
                // A null hint leaves out the second line entirely instead of leaving an empty gap.
                if (hint != null) Text(hint, color = colors.onSurfaceVariant, style = type.bodySmall)
            }
            // selectableGroup marks the rows as one radio group for accessibility, and
            // verticalScroll lets long lists scroll inside the sheet.
            Column(Modifier.selectableGroup().verticalScroll(rememberScrollState())) {
                // Rows are matched with ==, so T needs meaningful equality. A null or unmatched
                // selected value marks no row, and duplicate values would mark several rows.
                options.forEach { (value, label) ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .selectable(
                                selected = value == selected,
                                role = Role.RadioButton,
                                onClick = {
                                    onSelect(value)
                                    onDismiss()
                                },
                            )
                            .padding(horizontal = Spacing.space4),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
                    ) {
                        // A null onClick leaves taps to the row's selectable modifier, so the
                        // whole row is the single tap target.
                        RadioButton(selected = value == selected, onClick = null)
                        Text(label.withCurrencyGlyphs(), color = colors.onSurface, style = type.bodyLarge)
                    }
                }
            }
        }
    }
}
