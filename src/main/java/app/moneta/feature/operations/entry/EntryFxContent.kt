/*
 * Renders the currency-exchange entry form as two amount fields with a rate line between them, all
 * read from one EntryUiState.Ready snapshot. User actions go back to EntryViewModel. Tapping a
 * field clears text focus and tells the view model which slot gets keypad input. Focus highlight
 * and caret show only when the keypad is visible and that slot is focused. Each field's label area
 * holds an account chip whose menu reports the chosen id to a separate callback for the source and
 * the destination.
 */
package app.moneta.feature.operations.entry

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager

import app.moneta.core.designsystem.component.AmountField
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.RateLine
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.model.account.AccountId
import app.moneta.feature.operations.entry.logic.AmountSlot

/**
 * FX-перевод: два слота сумм, каждый со своим счётом. Между слотами линия курса,
 * по нажатию на которую счета меняются местами; у второго слота выводится подсказка дня.
 */
@Composable
internal fun ColumnScope.EntryFxContent(state: EntryUiState.Ready, viewModel: EntryViewModel) {
   // The destination slot is required here: a null state.to throws IllegalArgumentException during
   // composition.
   val to = requireNotNull(state.to)
   // Both click handlers clear any text focus before switching the keypad's target slot.
   val focusManager = LocalFocusManager.current
   AmountField(
      value = state.from.value,
      currency = state.from.currency,
      label = state.from.label,
      labelEnd = state.from.labelEnd,
      kind = state.from.kind,
      focused = state.keypadVisible && state.focused == AmountSlot.From,
      showCaret = state.keypadVisible && state.focused == AmountSlot.From,
      modifier = Modifier.clickable { focusManager.clearFocus(); viewModel.focus(AmountSlot.From) },
      labelContent = {
         AccountDropdown(
            caption = state.from.label,
            selectedName = state.fromAccountName,
            accounts = state.fromAccounts,
            onSelect = viewModel::selectAccount,
         )
      },
   )
   // A null rate text shows as an empty line, and the swap action is handed to the view model
   // unchanged.
   RateLine(state.rateText.orEmpty(), onSwap = viewModel::swapAccounts)
   // Mirrors the source field but reads the non-null destination, adds the day hint and reports
   // accounts through selectToAccount.
   AmountField(
      value = to.value,
      currency = to.currency,
      label = to.label,
      labelEnd = to.labelEnd,
      kind = to.kind,
      focused = state.keypadVisible && state.focused == AmountSlot.To,
      showCaret = state.keypadVisible && state.focused == AmountSlot.To,
      hint = state.dayHint,
      modifier = Modifier.clickable { focusManager.clearFocus(); viewModel.focus(AmountSlot.To) },
      labelContent = {
         AccountDropdown(
            caption = to.label,
            selectedName = state.toAccountName,
            accounts = state.toAccounts,
            onSelect = viewModel::selectToAccount,
         )
      },
   )
}

/** Подпись слота и его счёт чипом с выпадающим списком счетов. */
@Composable
private fun AccountDropdown(
   caption: String,
   selectedName: String,
   accounts: List<AccountChipUi>,
   onSelect: (AccountId) -> Unit,
) {
   // Remembered per call site, so the two dropdowns keep independent open flags.
   var open by remember { mutableStateOf(false) }
   Text(caption, style = MonetaTheme.typography.labelMedium, color = MonetaTheme.colors.onSurfaceVariant)
   Box {
      // With selected always false, the chip never shows a selected style; tapping only opens the
      // menu.
      MtFilterChip(
         text = selectedName,
         selected = false,
         onClick = { open = true },
         dropdown = true,
      )
      // Dismissing closes the menu without calling onSelect.
      DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
         // The menu closes before the id is reported; an empty account list gives an empty menu.
         accounts.forEach { account ->
            DropdownMenuItem(
               text = { Text(account.name) },
               onClick = {
                  open = false
                  onSelect(account.id)
               },
            )
         }
      }
   }
}
