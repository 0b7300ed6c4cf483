package app.moneta.core.designsystem.component

import app.moneta.core.designsystem.theme.CategoryColor

/** Icon and color of a row avatar. */
data class RowAvatar(val icon: String, val color: CategoryColor)
