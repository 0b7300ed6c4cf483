package app.moneta.feature.accounts.logic

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.mapping.categoryPath
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationDetails

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.plus

/** Тип счёта — русская метка. */
fun typeLabel(type: AccountType): String = when (type) {
    AccountType.CASH -> "Наличные"
    AccountType.CARD -> "Карта"
    AccountType.BANK_ACCOUNT -> "Счёт"
    AccountType.DEPOSIT -> "Вклад"
    AccountType.LOAN -> "Кредит"
}

/** Дата «д месяц [год]», год только если отличается от today. */
fun longDate(date: LocalDate, today: LocalDate): String {
    // month.ordinal runs 0 to 11 from January, so monthsGenitive must keep exactly twelve entries
    // in calendar order.
    val m = monthsGenitive[date.month.ordinal]
    return if (date.year == today.year) "${date.day} $m" else "${date.day} $m ${date.year}"
}

/** Процентная ставка из условий счёта с запятой: «12,5 %». */
private fun percentText(account: Account): String? =
    account.loanTerms?.interestRatePercent?.toPlainString()?.replace('.', ',')?.let { "$it\u00A0%" }

/** Подстрока строки счёта в списке: тип и процент для вклада, иначе тип и валюта. */
fun accountSubtitle(account: Account): String {
    // Only deposits show a rate. Without one, the currency code is shown instead, for example
    // "Карта · RUB" or "Вклад · 12,5 %".
    val rate = if (account.type == AccountType.DEPOSIT) percentText(account) else null
    return listOf(typeLabel(account.type), rate ?: account.currency.value).joinToString(" · ")
}

/** Строка параметров счёта для карточки: тип, валюта, ставка годовых и месяц окончания срока. */
fun cardSubtitle(account: Account): String {
    val terms = account.loanTerms
    return buildList {
        add(typeLabel(account.type))
        add(account.currency.value)
        // This part is added only when the terms contain a rate.
        percentText(account)?.let { add("$it годовых") }
        if (terms?.periodCount != null && terms.periodUnit != null) {
            // The check above guarantees both fields are non-null, so neither !! here can throw.
            val unit = when (terms.periodUnit!!) {
                PeriodUnit.DAY -> DateTimeUnit.DAY
                PeriodUnit.WEEK -> DateTimeUnit.WEEK
                PeriodUnit.MONTH -> DateTimeUnit.MONTH
                PeriodUnit.YEAR -> DateTimeUnit.YEAR
            }
            // The end date is startDate moved by periodCount units. For example, a start of 15
            // March 2024 plus 12 MONTH gives 15 March 2025, shown as "до марта 2025".
            val until = terms.startDate.plus(terms.periodCount!!, unit)
            add("до ${monthsGenitive[until.month.ordinal]} ${until.year}")
        }
    }.joinToString(" · ")
}

/** Родительный падеж месяцев для дат «D месяц YYYY». */
private val monthsGenitive = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/** Подпись для операции без категории. */
const val NO_CATEGORY = "Без категории"

/** Смысл операции для бюджета: расход, доход, долг или вид перевода по бюджетности счетов. */
fun budgetMeaning(
    details: OperationDetails,
    accountsById: kotlin.collections.Map<AccountId, Account>,
    categoriesById: kotlin.collections.Map<CategoryId, Category>,
): String = when (details) {
    is OperationDetails.Expense -> "расход"
    is OperationDetails.Income -> "доход"
    is OperationDetails.Debt -> "долг"
    is OperationDetails.Transfer -> {
        val from = accountsById[details.fromAccountId]
        val to = accountsById[details.toAccountId]
        when {
            // If either account is not found, the result stays a plain "перевод" instead of
            // guessing how it affects the budget.
            from == null || to == null -> "перевод"
            from.inBudget && to.inBudget -> "перевод между бюджетными счетами"
            // Only the source is in the budget, so the money leaves it as spending from a category
            // envelope. A missing or unknown category is shown as NO_CATEGORY.
            from.inBudget -> {
                val cat = details.categoryId?.let { categoriesById[it] }
                val path = cat?.let { categoryPath(it, categoriesById) } ?: NO_CATEGORY
                "расход бюджета из конверта «$path»"
            }
            // Only the destination is in the budget, so the incoming money lands in the free
            // funds.
            to.inBudget -> "приход в «Свободные»"
            else -> "перевод"
        }
    }
}

/** Пояснение для бюджетного счёта, который ведётся не в основной валюте; иначе `null`. */
fun foreignCurrencyBudgetNote(account: Account, main: CurrencyCode): String? {
    // There is no note for off-budget accounts or for accounts already kept in the main currency.
    if (!account.inBudget || account.currency == main) return null
    val cur = currencySymbol(main)
    return "Бюджет считает операции этого счёта в $cur по курсу на дату операции. Остаток по " +
        "текущему курсу не переоценивается, поэтому сумма в «Свободных» и конвертах со временем " +
        "может отличаться от баланса счёта в $cur."
}

/** Дата всегда с годом: «14 июня 2024». */
fun fullDate(date: LocalDate): String =
    "${date.day} ${monthsGenitive[date.month.ordinal]} ${date.year}"

/** Короткая подсказка к флажку «в бюджете». */
fun budgetFlagHint(inBudget: Boolean): String =
    if (inBudget) "Деньги счёта — в «Свободных» и конвертах" else "Счёт вне бюджета, только учёт баланса"

/** Развёрнутое пояснение того же флажка; короткая подсказка — [budgetFlagHint]. */
fun budgetFlagInfo(inBudget: Boolean): String =
    if (inBudget)
        "Доходы на этот счёт попадут в «Свободно для распределения», расходы с него — в конверты категорий."
    else
        "Перевод с бюджетного счёта сюда считается расходом бюджета. Доходы на этот счёт в «Свободные» не попадают."

/** Эквивалент по сегодняшнему курсу: «≈ сумма по курсу на сегодня». */
fun approxToday(converted: Money): String =
    "≈ ${formatAmount(converted, sign = AmountSign.Auto)} по курсу на сегодня"
