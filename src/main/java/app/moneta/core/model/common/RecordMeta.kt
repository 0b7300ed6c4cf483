/*
 * Bundles a record's creation and update instants, an optional deletedAt instant that may be null,
 * and its author id.
 */
package app.moneta.core.model.common

import kotlin.time.Instant

public data class RecordMeta(
    val createdAt: Instant,
    val updatedAt: Instant,
    val deletedAt: Instant?,
    val authorId: AuthorId,
)
