/*
 * Immutable tag record pairing a TagId and name with an archived flag, optional ExternalRef and
 * RecordMeta.
 */
package app.moneta.core.model.tag

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.RecordMeta

data class Tag(
    val id: TagId,
    val name: String,
    val archived: Boolean,
    val externalRef: ExternalRef?,
    val meta: RecordMeta,
)
