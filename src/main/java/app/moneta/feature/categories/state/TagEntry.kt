/*
 * One tag's display data: identity, name, archived flag and an operation count.
 */
package app.moneta.feature.categories.state

import app.moneta.core.model.tag.TagId

data class TagEntry(
    val id: TagId,
    val name: String,
    val archived: Boolean,
    val operationCount: Int,
)
