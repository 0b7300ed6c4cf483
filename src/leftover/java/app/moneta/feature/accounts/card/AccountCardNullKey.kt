package app.moneta.feature.accounts.card

// Default content type: no type for any item.
private object AccountCardNullKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type allows only null as the result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
