package app.moneta.sync.protocol.api

import kotlinx.serialization.Serializable

/** An error body: a single JSON object with an [error] code and an optional [message]. */
@Serializable data class ApiError(val error: String, val message: String? = null)
