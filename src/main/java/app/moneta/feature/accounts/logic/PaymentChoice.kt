package app.moneta.feature.accounts.logic

/** Выбор платёжной системы карты. */
enum class PaymentChoice {
    /** Без карты. */
    None,

    /**
     * Named payment systems, each a separate choice apart from Other.
     */
    Visa,
    Mastercard,

    /** Другая платёжная система. */
    Other,
}
