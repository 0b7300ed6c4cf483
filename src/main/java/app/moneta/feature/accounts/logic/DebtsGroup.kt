package app.moneta.feature.accounts.logic

import app.moneta.core.model.money.Money

/**
 * Строка «Долги»: каждый контрагент учитывается целиком, все суммы — в основной валюте.
 * Позиции без курса исключены из сумм, но не из имён.
 *
 * @property owedToMe Сумма положительных сальдо (кто мне должен).
 * @property iOwe Сумма МОДУЛЕЙ отрицательных сальдо (кому должен я).
 * @property net [owedToMe] − [iOwe]: `> 0` — должны вам, `< 0` — должны вы.
 * @property namesOwedToMe Строка имён тех, кто должен вам.
 * @property namesIOwe Строка имён тех, кому должны вы.
 * @property allSettled `true` — нет ни одной ненулевой позиции ни в одну сторону.
 */
data class DebtsGroup(
    val owedToMe: Money,
    val iOwe: Money,
    val net: Money,
    val namesOwedToMe: String,
    val namesIOwe: String,
    val allSettled: Boolean,
)
