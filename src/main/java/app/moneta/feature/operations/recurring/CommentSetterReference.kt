package app.moneta.feature.operations.recurring

/**
 * Ссылка `viewModel::setComment` как `Function1<String, Unit>`: передаёт введённый комментарий в
 * [RecurringFormViewModel.setComment].
 */
private class CommentSetterReference(
    viewModel: RecurringFormViewModel,
) : Function1<String, Unit> by (viewModel::setComment)
