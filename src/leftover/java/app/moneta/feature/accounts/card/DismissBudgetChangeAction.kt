/*
 * Zero-argument callback that forwards each call to the view model's dismissBudgetChange.
 */
package app.moneta.feature.accounts.card

internal class DismissBudgetChangeAction(
    private val viewModel: AccountCardViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.dismissBudgetChange()
    }
}
