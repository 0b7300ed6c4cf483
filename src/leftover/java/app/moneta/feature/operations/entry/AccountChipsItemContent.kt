/*
 * Draws one account chip per lazy-list index by reading items[index] and passing its name,
 * selection state and icon to MtFilterChip. A click sends that account's id to onSelectAccount.
 */
package app.moneta.feature.operations.entry

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.model.account.AccountId

internal class AccountChipsItemContent(
    val items: List<AccountChipUi>,
    val onSelectAccount: (AccountId) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val account = items[index]
        MtFilterChip(
            text = (account.name),
            selected = (account.selected),
            onClick = ({ onSelectAccount(account.id) }),
            leadingIcon = (account.icon)
        )
    }
}
