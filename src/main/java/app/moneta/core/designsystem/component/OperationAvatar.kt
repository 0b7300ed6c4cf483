package app.moneta.core.designsystem.component

import app.moneta.core.designsystem.theme.CategoryColor

/** What is drawn in an operation avatar. */
sealed interface OperationAvatar {
    /**
     * Category rows show an icon on a colored avatar.
     */
    data class Category(val icon: String, val color: CategoryColor) : OperationAvatar
    /**
     * Transfer has no category, so it carries no icon or color.
     */
    data object Transfer : OperationAvatar
}
