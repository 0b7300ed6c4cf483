/*
 * Holds one label as a value: its zenId, name, archived flag and zenChanged instant.
 */
package app.moneta.imports.zenmoney.model

import kotlin.time.Instant

data class MappedLabel(
    val zenId: String,
    val name: String,
    val archived: Boolean,
    val zenChanged: Instant,
)
