package app.moneta.sync.client.api

/** The server could not be reached, or its answer could not be read. */
class SyncNetworkException(cause: Throwable) : Exception(cause.message, cause)
