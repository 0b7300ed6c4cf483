package app.moneta.feature.operations.entry.debt

/** Pages of the debt entry screen. */
private enum class DebtPage {
    /**
     * Private, so only this file can refer to these pages.
     */
    Main,
    Categories,
}
