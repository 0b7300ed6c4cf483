/*
 * Wraps a tag's Uuid in TagId; the opt-in covers the experimental kotlin.uuid API.
 */
package app.moneta.core.model.tag

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
@JvmInline
value class TagId(
    val value: Uuid,
)
