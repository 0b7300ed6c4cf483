package app.moneta.imports.zenmoney.model

/** Why a live fetch could not deliver a dump. */
sealed class ZenmoneyFetchError(message: String) : Exception(message) {

    /** Zenmoney could not be reached. */
    class Network : ZenmoneyFetchError("Zenmoney is unreachable")

    /** The token was rejected. */
    class Unauthorized : ZenmoneyFetchError("Zenmoney rejected the token")

    /** The server answered with an error status [code]. */
    class Server(val code: Int) : ZenmoneyFetchError("Zenmoney server error: $code")

    /** The response could not be parsed. */
    class InvalidResponse : ZenmoneyFetchError("Zenmoney response could not be parsed")
}
