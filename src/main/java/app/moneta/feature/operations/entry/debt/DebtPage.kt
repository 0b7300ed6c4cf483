package app.moneta.feature.operations.entry.debt

/** Pages of the debt entry screen. */
internal enum class DebtPage {
    Main,
    Categories,
}
