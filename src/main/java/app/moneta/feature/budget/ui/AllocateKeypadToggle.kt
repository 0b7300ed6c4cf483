package app.moneta.feature.budget.ui

import app.moneta.feature.budget.state.AllocateViewModel

/**
 * Показ и скрытие цифровой панели: флаг передаётся во ViewModel.
 */
internal class AllocateKeypadToggle(
    private val viewModel: AllocateViewModel,
) : (Boolean) -> Unit {

    /**
     * Every value is forwarded, including repeats; nothing is kept here.
     */
    override fun invoke(shown: Boolean) = viewModel.setKeypadShown(shown)
}
