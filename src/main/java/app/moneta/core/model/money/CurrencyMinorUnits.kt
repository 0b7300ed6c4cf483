package app.moneta.core.model.money

/** Minor-unit digits of a currency per ISO 4217: two unless the currency is listed here. */
public object CurrencyMinorUnits {
    private val digits: Map<String, Int> = mapOf(
        "BIF" to 0, "CLP" to 0, "DJF" to 0, "GNF" to 0, "ISK" to 0, "JPY" to 0, "KMF" to 0,
        "KRW" to 0, "PYG" to 0, "RWF" to 0, "UGX" to 0, "UYI" to 0, "VND" to 0, "VUV" to 0,
        "XAF" to 0, "XOF" to 0, "XPF" to 0,
        "BHD" to 3, "IQD" to 3, "JOD" to 3, "KWD" to 3, "LYD" to 3, "OMR" to 3, "TND" to 3,
    )

    public fun of(currency: CurrencyCode): Int = digits[currency.value] ?: 2
}
