package app.moneta.imports.zenmoney.model

import app.moneta.core.model.category.CategoryKind
import kotlin.time.Instant

/**
 * A ZenMoney category mapped for import, with an optional parent reference.
 */
data class MappedCategory(
    val zenId: String,
    val parentZenId: String?,
    val name: String,
    val kind: CategoryKind,
    val archived: Boolean,
    val color: Int?,
    val icon: String?,
    val zenChanged: Instant,
)
