/*
 * Zero-argument callback that forwards each call to the view model's confirmBudgetChange.
 */
package app.moneta.feature.accounts.card

internal class ConfirmBudgetChangeAction(
    private val viewModel: AccountCardViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.confirmBudgetChange()
    }
}
