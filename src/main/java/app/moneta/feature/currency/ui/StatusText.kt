package app.moneta.feature.currency.ui

/** A status message and whether it reports an error. */
data class StatusText(
    val text: String,
    val isError: Boolean,
)
