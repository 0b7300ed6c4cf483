/*
 * Collects the error code strings placed in the error field of an ApiError body. The Kotlin names
 * can change freely, but the string values are what appears in the JSON.
 */
package app.moneta.sync.protocol.api

/**
 * The `error` codes carried as JSON strings inside [ApiError].
 */
object ApiErrors {
    const val UNAUTHORIZED = "unauthorized"

    const val FORBIDDEN = "forbidden"

    const val INVITE_INVALID = "invite_invalid"

    const val NOT_FOUND = "not_found"

    const val DEVICE_REVOKED = "device_revoked"

    const val LAST_OWNER_DEVICE = "last_owner_device"

    const val BATCH_TOO_LARGE = "batch_too_large"

    const val UNSUPPORTED_VERSION = "unsupported_version"
    const val BAD_REQUEST = "bad_request"

    const val RATE_LIMITED = "rate_limited"

    const val BOOTSTRAP_DISABLED = "bootstrap_disabled"

    const val INTERNAL = "internal"
}
