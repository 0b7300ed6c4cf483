package app.moneta.core.model.rate

/** The transaction medium a [BankRate] applies to. */
public enum class BankRateType {
    /** Cash rates. */
    CASH,

    /** Non-cash rates. */
    NONCASH,

    /** Card rates. */
    CARD,
}
