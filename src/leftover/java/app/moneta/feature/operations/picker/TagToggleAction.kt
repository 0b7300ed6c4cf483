/*
 * Binds one tag to a no-argument callback that toggles that tag's id in the view model.
 */
package app.moneta.feature.operations.picker

import app.moneta.feature.operations.picker.logic.TagItem

private class TagToggleAction(private val viewModel: TagPickerViewModel, private val tag: TagItem) : () -> Unit {
    override fun invoke() { viewModel.toggle(tag.id) }
}
