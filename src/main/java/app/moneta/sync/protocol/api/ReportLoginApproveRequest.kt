package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

/** Richiesta di approvazione del login di Report tramite [code]. */
@Serializable
data class ReportLoginApproveRequest(
    val code: String,
)
