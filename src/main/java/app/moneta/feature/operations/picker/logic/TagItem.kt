package app.moneta.feature.operations.picker.logic

import app.moneta.core.model.tag.TagId

/** A tag-picker row with its usage count. */
data class TagItem(
    val id: TagId,
    val name: String,
    val count: Int,
)
