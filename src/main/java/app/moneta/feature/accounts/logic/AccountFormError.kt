package app.moneta.feature.accounts.logic

/** Ошибки проверки черновика счёта с текстом для пользователя. */
enum class AccountFormError(val text: String) {
    EmptyName("Введите название счёта"),
    BadCurrency("Валюта — три латинские буквы, например AMD"),
    /**
     * The comma matches the decimal separator that validate accepts.
     */
    BadBalance("Начальный остаток — число, например 1500,50"),
}
