package app.moneta.core.model.money

/** ISO-4217-like alphabetic currency code, e.g. `RUB`, `USD`, `EUR`. */
@JvmInline
public value class CurrencyCode(public val value: String) {
    init {
        // Rejects lowercase, digits and non-Latin letters, so equal codes always match as exact
        // strings.
        require(value.length == 3 && value.all { it in 'A'..'Z' }) {
            "Currency code must be three uppercase Latin letters: '$value'"
        }
    }

    override fun toString(): String = value
}
