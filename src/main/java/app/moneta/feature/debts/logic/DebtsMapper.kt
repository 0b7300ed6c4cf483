package app.moneta.feature.debts.logic

import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.debt.DebtBalance
import app.moneta.core.model.debt.DebtHistoryRow
import app.moneta.core.model.debt.DebtLedger
import app.moneta.core.model.debt.DebtPerson
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import kotlinx.datetime.LocalDate
import kotlin.math.abs

/**
 * Строит экран «Долги» из [DebtPerson] и общего списка [Operation]. [toMain] переводит [Money] в основную
 * валюту [main] (или возвращает null, если курса нет); такие валюты собираются в unconvertibleCurrencies и
 * не входят в сумму группы. [today] нужен, чтобы отличить плановые даты и решить, показывать ли год.
 */
internal object DebtsMapper {

    /**
     * One person can yield several rows, one per non-zero currency balance. A settled person
     * yields a single row with no amount.
     */
    fun content(
        people: List<DebtPerson>,
        operations: List<Operation>,
        accountCurrencies: Map<AccountId, CurrencyCode>,
        main: CurrencyCode,
        toMain: (Money) -> Money?,
        today: LocalDate,
    ): DebtsContent {
        val owedToYou = mutableListOf<DebtRowUi>()
        val youOwe = mutableListOf<DebtRowUi>()
        val settled = mutableListOf<DebtRowUi>()
        // Sums start at zero in the main currency, so an empty group still has a total.
        var owedSum = Money.zero(main)
        var oweSum = Money.zero(main)
        val unconvertibleCurrencies = mutableSetOf<CurrencyCode>()

        for (person in people) {
            if (person.settled) {
                // Закрытый долг: строка без суммы, в подписи — дата последней операции (или плановая, если она в будущем).
                val dateLabel =
                    if (person.lastDate > today) {
                        "запланирована на ${date(person.lastDate, today)}"
                    } else {
                        "последняя операция ${date(person.lastDate, today)}"
                    }
                settled.add(DebtRowUi(person.payeeId, person.name, avatarInitial(person.name), avatarColor(person.payeeId),
                                      dateLabel, amount = null))
                continue
            }
            val history = DebtLedger.history(operations, accountCurrencies, person.payeeId)
            // Zero balances are skipped, so a currency that has netted out gets no row.
            for (balance in person.balances.filter { it.saldoMinor != 0L }) {
                // The row shows the absolute amount. The sign of saldoMinor only picks the group.
                val abs = Money(abs(balance.saldoMinor), balance.currency)
                val row = DebtRowUi(
                    payeeId = person.payeeId,
                    name = person.name,
                    initial = avatarInitial(person.name),
                    color = avatarColor(person.payeeId),
                    subtitle = subtitle(balance, history.cycleComment(balance), today),
                    amount = abs,
                )
                // A balance with no rate still gets a row. Its currency is reported, and it is
                // left out of the group total.
                val converted = toMain(abs)
                if (converted == null) unconvertibleCurrencies += balance.currency
                // Positive means owed to you and negative means you owe. Zero never reaches here.
                if (balance.saldoMinor > 0) {
                    owedToYou += row
                    if (converted != null) owedSum = owedSum.plus(converted)
                } else {
                    youOwe += row
                    if (converted != null) oweSum = oweSum.plus(converted)
                }
            }
        }

        return DebtsContent(
            owedToMe = DebtGroupUi(owedSum, owedToYou),
            iOwe = DebtGroupUi(oweSum, youOwe),
            settled = settled,
            missingRates = unconvertibleCurrencies,
        )
    }

    /** «с <дата>» плюс «возвращено X из Y», если есть возвраты, иначе комментарий последней операции цикла. */
    internal fun subtitle(balance: DebtBalance, comment: String?, today: LocalDate): String {
        val since = balance.since?.let { "с ${date(it, today)}" }.orEmpty()
        val repayment =
            if (balance.returnedMinor > 0L) "возвращено ${money(balance.returnedMinor, balance.currency)} из ${money(balance.lentMinor, balance.currency)}"
            else comment?.trim()?.takeIf { it.isNotEmpty() }
        // An absent since is dropped so the text never starts with " · ". With no since, no
        // returns and a blank comment, the result is "".
        return listOfNotNull(since.takeIf { it.isNotEmpty() }, repayment).joinToString(" · ")
    }

    /** Комментарий самой поздней операции текущего цикла в валюте баланса. */
    private fun List<DebtHistoryRow>.cycleComment(balance: DebtBalance): String? {
        // Without a cycle start there is no cycle to take a comment from.
        val start = balance.since ?: return null
        // Takes the last matching row in list order, restricted to this currency and to dates on
        // or after since.
        return lastOrNull { it.currency == balance.currency && it.date >= start }?.comment
    }

    internal fun date(date: LocalDate, today: LocalDate): String {
        val base = RuDates.dayMonth(date)
        // The year is appended only when it differs from today's year.
        return if (date.year == today.year) base else "$base ${date.year}"
    }
}
