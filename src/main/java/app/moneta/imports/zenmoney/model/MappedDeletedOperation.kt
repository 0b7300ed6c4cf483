package app.moneta.imports.zenmoney.model

import kotlin.time.Instant

/** A deleted ZenMoney operation, identified by its ZenMoney id. */
data class MappedDeletedOperation(
    val zenId: String,
    val zenChanged: Instant,
)
