package app.moneta.imports.zenmoney.model

/** What a Zenmoney record calls its other party. */
sealed interface PayeeRef {
    /** A reference to a Zenmoney merchant by its id. */
    data class Merchant(val zenId: String) : PayeeRef

    /** A plain payee name. */
    data class Name(val text: String) : PayeeRef
}
