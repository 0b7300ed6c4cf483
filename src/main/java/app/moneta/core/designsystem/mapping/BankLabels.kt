package app.moneta.core.designsystem.mapping

import app.moneta.core.model.rate.Bank

/** Банки, доступные для выбора в форме, в порядке показа. */
val FORM_BANKS: List<Bank> = listOf(Bank.ARDSHINBANK, Bank.IDBANK, Bank.ACBA)

/** Отображаемое название банка. */
fun bankName(bank: Bank): String = when (bank) {
    // Exhaustive `when` with no `else`: adding a `Bank` entry fails to compile until it gets a
    // name here and in `bankNameGenitive`.
    Bank.ARDSHINBANK -> "Ардшинбанк"
    Bank.IDBANK -> "IDBank"
    Bank.ACBA -> "ACBA"
    Bank.INECOBANK -> "Инекобанк"
    Bank.UNIBANK -> "Юнибанк"
    Bank.EVOCABANK -> "Эвокабанк"
    Bank.ARMSWISSBANK -> "Армсвисбанк"
    Bank.AMERIABANK -> "Америабанк"
    Bank.ARARATBANK -> "Араратбанк"
    Bank.ARTSAKHBANK -> "Арцахбанк"
    Bank.BIBLOS -> "Библос Банк Армения"
    Bank.MELLAT -> "Меллат Банк"
    Bank.VTB_ARMENIA -> "ВТБ (Армения)"
    Bank.CONVERSE -> "Конверс Банк"
    Bank.FAST_BANK -> "Фаст Банк"
    Bank.HAYBUSINESSBANK -> "Айбизнесбанк"
    Bank.ARMECONOMBANK -> "Армэкономбанк"
}

/** Название банка в родительном падеже. */
fun bankNameGenitive(bank: Bank): String = when (bank) {
    Bank.ARDSHINBANK -> "Ардшинбанка"
    // IDBank, ACBA and VTB (Armenia) are returned unchanged from the nominative form.
    Bank.IDBANK -> "IDBank"
    Bank.ACBA -> "ACBA"
    Bank.INECOBANK -> "Инекобанка"
    Bank.EVOCABANK -> "Эвокабанка"
    Bank.ARMSWISSBANK -> "Армсвисбанка"
    Bank.AMERIABANK -> "Америабанка"
    Bank.ARARATBANK -> "Араратбанка"
    Bank.ARTSAKHBANK -> "Арцахбанка"
    Bank.BIBLOS -> "Библос Банка Армения"
    Bank.UNIBANK -> "Юнибанка"
    Bank.MELLAT -> "Меллат Банка"
    Bank.VTB_ARMENIA -> "ВТБ (Армения)"
    Bank.CONVERSE -> "Конверс Банка"
    Bank.FAST_BANK -> "Фаст Банка"
    Bank.HAYBUSINESSBANK -> "Айбизнесбанка"
    Bank.ARMECONOMBANK -> "Армэкономбанка"
}

/**
 * Курс Ардшинбанка и ACBA берётся с сайта банка, курс остальных банков —
 * с rate.am.
 */
fun usesRateAm(bank: Bank): Boolean = bank != Bank.ARDSHINBANK && bank != Bank.ACBA

/** Подпись о виде курса и его источнике для банка. */
fun bankSourceLabel(bank: Bank): String = when (bank) {
    // Must stay in step with `usesRateAm`. Only these two banks are site-sourced; every other bank
    // falls to the rate.am label.
    Bank.ARDSHINBANK -> "безналичный курс · с сайта банка"
    Bank.ACBA -> "карточный курс · с сайта банка"
    else -> "карточный курс · rate.am"
}
