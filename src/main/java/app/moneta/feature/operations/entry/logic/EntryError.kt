/*
 * Enumerates the reasons an entry form is invalid; each constant carries its Russian message in
 * text.
 */
package app.moneta.feature.operations.entry.logic

/** Причины невалидности формы записи. */
enum class EntryError(val text: String) {
    NoAmount("Введите сумму"),
    NotPositive("Сумма должна быть больше нуля"),
    TooLarge("Слишком большая сумма"),
    NoAccount("Выберите счёт"),
    SameAccount("Выберите разные счета"),
    NoToAmount("Введите сумму зачисления"),
    NoAccountAmount("Введите сумму в валюте счёта"),
}
