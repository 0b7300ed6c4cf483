/*
 * Immutable category record with an optional parent for nesting, archive and system flags, display
 * color and icon.
 */
package app.moneta.core.model.category

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.RecordMeta

data class Category(
    val id: CategoryId,
    val parentId: CategoryId?,
    val name: String,
    val kind: CategoryKind,
    val archived: Boolean,
    val isSystem: Boolean,
    val color: Int?,
    val icon: String?,
    val externalRef: ExternalRef?,
    val meta: RecordMeta
)
