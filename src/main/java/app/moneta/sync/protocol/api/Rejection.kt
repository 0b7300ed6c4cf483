package app.moneta.sync.protocol.api

import app.moneta.sync.protocol.merge.EntityType
import kotlinx.serialization.Serializable

/**
 * Un elemento rifiutato, con il motivo [reason] e un [detail] facoltativo.
 */
@Serializable
data class Rejection(
    val type: EntityType,
    val id: String,
    val reason: RejectReason,
    val detail: String? = null,
)
