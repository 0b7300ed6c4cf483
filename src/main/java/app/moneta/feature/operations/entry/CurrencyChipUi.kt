package app.moneta.feature.operations.entry

/** The collapsed currency chip of a card entry: the [label] of the form currency. */
data class CurrencyChipUi(val label: String)
