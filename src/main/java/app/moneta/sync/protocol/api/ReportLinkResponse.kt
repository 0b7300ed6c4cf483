package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

/** Token di collegamento a Report, con la sua scadenza. */
@Serializable
data class ReportLinkResponse(
    val token: String,
    /** Quando scade. */
    val expiresAt: Long,
)
