package app.moneta.sync.protocol.api

import kotlinx.serialization.json.Json

/** Shared Json for the protocol module. */
val syncJson: Json = Json {
    ignoreUnknownKeys = true
    // Values equal to their defaults, such as null revokedAt, are omitted.
    encodeDefaults = false
    explicitNulls = true
}
