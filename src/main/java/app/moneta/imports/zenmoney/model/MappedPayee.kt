/*
 * Carries a PayeeRef together with the payee name and its zenChanged instant.
 */
package app.moneta.imports.zenmoney.model

import kotlin.time.Instant

data class MappedPayee(
    val ref: PayeeRef,
    val name: String,
    val zenChanged: Instant,
)
