/*
 * Converts a stored category row into the domain Category, turning ids into typed CategoryIds and
 * flags into booleans through toBool.
 */
package app.moneta.core.database.repository

import app.moneta.core.database.Category
import app.moneta.core.database.internal.externalRefOf
import app.moneta.core.database.internal.metaOf
import app.moneta.core.database.internal.toBool
import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.category.Category as DomainCategory

/**
 * A null parent_id gives a null parentId, color becomes an Int only when present, and kind must be
 * text that CategoryKind.valueOf accepts.
 */
internal fun Category.toDomain(): DomainCategory = DomainCategory(
    id = CategoryId(id.toUuid()),
    parentId = parent_id?.let { CategoryId(it.toUuid()) },
    name = name,
    kind = CategoryKind.valueOf(kind),
    archived = archived.toBool(),
    isSystem = is_system.toBool(),
    color = color?.toInt(),
    icon = icon,
    externalRef = externalRefOf(external_source, external_id),
    meta = metaOf(created_at, updated_at, deleted_at, author_id),
)
