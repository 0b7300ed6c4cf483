/*
 * Passes each comment string unchanged to viewModel.setComment.
 */
package app.moneta.feature.operations.entry

private class EntryCommentSetter(val viewModel: EntryViewModel) : (String) -> Unit {
    override fun invoke(comment: String) {
        viewModel.setComment(comment)
    }
}
