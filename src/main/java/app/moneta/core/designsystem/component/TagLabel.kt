package app.moneta.core.designsystem.component

import app.moneta.core.designsystem.theme.TagColor

/** Display model of a tag: its name and color. */
data class TagLabel(val name: String, val color: TagColor)
