/*
 * Exposes AllocateViewModel.pin as a (CategoryId?) -> Unit function value.
 */
package app.moneta.feature.budget.ui

import app.moneta.core.model.category.CategoryId
import app.moneta.feature.budget.state.AllocateViewModel

/** Передаёт во ViewModel закрепляемую категорию. */
internal class AllocatePinSetter(
    private val viewModel: AllocateViewModel,
) : (CategoryId?) -> Unit {

    /**
     * Null is passed on to pin as is.
     */
    override fun invoke(id: CategoryId?) = viewModel.pin(id)
}
