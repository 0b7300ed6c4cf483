/*
 * Wraps AllocateViewModel.setAllocated as a (CategoryId, Long) -> Unit function value that can be
 * passed around without the ViewModel.
 */
package app.moneta.feature.budget.ui

import app.moneta.core.model.category.CategoryId
import app.moneta.feature.budget.state.AllocateViewModel

/** Передаёт во ViewModel сумму, распределённую в конверт. */
internal class AllocateAmountSetter(
    private val viewModel: AllocateViewModel,
) : (CategoryId, Long) -> Unit {

    /**
     * The amount is forwarded unchanged, with no range or sign check here.
     */
    override fun invoke(id: CategoryId, amount: Long) = viewModel.setAllocated(id, amount)
}
