package app.moneta.feature.accounts.list

// Default content type of the account list items: none.
internal object AccountsScreenKtRowsInlinedItemsDefault1 : Function1<Any?, Nothing?> {
    /**
     * Every item gets null, so no item has a distinct type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
