/*
 * Adapts EntryViewModel.saveErrorText into a plain function value, the shape RunAction takes as
 * its failure mapper.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.model.common.DomainException

private class SaveErrorTextRef(private val viewModel: EntryViewModel) : (DomainException) -> String {
    override fun invoke(error: DomainException) = viewModel.saveErrorText(error)
}
