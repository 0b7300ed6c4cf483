package app.moneta.core.model.rate

/** Where an exchange rate entry came from. */
public enum class RateSource {
    /** Central Bank of Armenia. */
    CBA,

    /** Observed market rate. */
    MARKET,

    /** Hand-entered by the user. */
    MANUAL,
}
