package app.moneta.feature.operations.entry.debt

/** Validation errors of the debt entry, with their messages. */
enum class DebtError(val text: String) {
    /**
     * Each text is shown to the user verbatim.
     */
    NoPerson("Выберите человека"),
    NoAmount("Введите сумму"),
    NotPositive("Сумма должна быть больше нуля"),
    TooLarge("Слишком большая сумма"),
    NoAccount("Выберите счёт"),
}
