package app.moneta.sync.client.api

/**
 * The server answered with a non-2xx [status]; [error] is the `error` code of its body (see
 * ApiErrors), null when the body carried none.
 */
class SyncApiException(
    val status: Int,
    val error: String?,
    message: String?,
) : Exception(message)
