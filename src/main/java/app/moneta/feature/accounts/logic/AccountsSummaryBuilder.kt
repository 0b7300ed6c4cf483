package app.moneta.feature.accounts.logic

import app.moneta.core.designsystem.component.iconName
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatRate
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.debt.DebtPerson
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.RateSource
import app.moneta.core.rates.Conversion
import app.moneta.core.rates.RateTable
import kotlinx.datetime.LocalDate
import kotlin.math.abs

/**
 * Чистая логика экрана «Счета»: сводка по счетам и долгам в основной валюте [main]
 * с пересчётом через [RateTable] и подписью об использованных курсах или их отсутствии.
 */
object AccountsSummaryBuilder {

    // Сколько имён показывать в строке «Долги»; дальше — «и ещё N».
    private const val MAX_NAMES = 3

    /**
     * Balances missing from the map fall back to the start balance. Archived accounts are listed
     * in hidden only, never summed, and add nothing to the caption or missing currencies.
     */
    fun compute(
        accounts: List<Account>,
        balances: Map<AccountId, Money>,
        main: CurrencyCode,
        rates: RateTable,
        today: LocalDate,
        debts: List<DebtPerson> = emptyList(),
    ): AccountsSummary {
        // Курсы / валюты без курса, ушедшие в сводку (без архивных счетов) — для подписи.
        val usedRates = mutableMapOf<CurrencyCode, ExchangeRate>()
        val missing = mutableSetOf<CurrencyCode>()

        val inList = mutableListOf<AccountItem>()
        val offList = mutableListOf<AccountItem>()
        val hidden = mutableListOf<AccountItem>()

        var inTotal = Money.zero(main)
        var offTotal = Money.zero(main)

        accounts.forEach { a ->
            val balance = balances[a.id] ?: a.startBalance
            // Пересчитанный баланс для строки; null — валюта основная или курса нет.
            var converted: Money? = null
            // Вклад в сводку в основной валюте; null — курса нет.
            val inMain: Money? = if (a.currency == main) {
                balance
            } else {
                when (val c = rates.convert(balance, main, today)) {
                    is Conversion.Converted -> {
                        // Archived accounts still get a converted row value, but their rates stay
                        // out of the caption.
                        if (!a.archived) c.rates.forEach { usedRates[it.base] = it }
                        converted = c.result
                        c.result
                    }
                    is Conversion.MissingRate -> {
                        // An account with no rate stays in its list but adds nothing to its group
                        // total.
                        if (!a.archived) missing.add(c.currency)
                        null
                    }
                }
            }

            val item = AccountItem(
                a.id,
                a.name,
                accountSubtitle(a),
                a.type.iconName(),
                balance,
                converted,
                !a.inBudget,
            )

            if (a.archived) {
                hidden.add(item)
            } else if (a.inBudget) {
                inList.add(item)
                if (inMain != null) inTotal = inTotal.plus(inMain)
            } else {
                offList.add(item)
                if (inMain != null) offTotal = offTotal.plus(inMain)
            }
        }

        // Долги пересчитываются тем же RateTable; их курсы и валюты без курса идут в общую подпись.
        val debtsGroup = debtsGroup(debts, main, rates, today, usedRates, missing)

        // Total is in-budget plus off-budget only: hidden accounts and debts never enter it.
        val total = inTotal.plus(offTotal)

        // Подпись о курсах — по курсам, отсортированным по базовой валюте.
        val caption = ratesCaption(usedRates.values.sortedBy { it.base.value }, today)

        return AccountsSummary(
            total = total,
            inBudget = AccountGroup(inTotal, inList),
            offBudget = AccountGroup(offTotal, offList),
            hidden = hidden,
            missingRates = missing,
            ratesCaption = caption,
            debts = debtsGroup,
        )
    }

    /**
     * Группа «Долги» в основной валюте: сумма положительных сальдо, сумма модулей отрицательных
     * и их разность. Позиции без курса не входят в суммы, но их имена попадают в строки имён,
     * а валюта — в [missing]. null, если [people] пуст.
     */
    private fun debtsGroup(
        people: List<DebtPerson>,
        main: CurrencyCode,
        rates: RateTable,
        today: LocalDate,
        usedRates: MutableMap<CurrencyCode, ExchangeRate>,
        missing: MutableSet<CurrencyCode>,
    ): DebtsGroup? {
        // An empty list gives null, while people whose balances are all zero give a group with
        // allSettled true.
        if (people.isEmpty()) return null

        var owedToMe = Money.zero(main)   // положительные сальдо
        var iOwe = Money.zero(main)       // модули отрицательных сальдо
        val owedMeNames = mutableListOf<String>()   // кто мне должен
        val iOweNames = mutableListOf<String>()     // кому должен я
        people.forEach { p ->
            // Нулевые позиции пропускаются: они не дают знака.
            val nonZero = p.balances.filter { it.saldoMinor != 0L }
            nonZero.forEach { b ->
                val original = Money(abs(b.saldoMinor), b.currency)   // модуль в валюте позиции
                val converted: Money? = if (b.currency == main) {
                    original
                } else {
                    when (val c = rates.convert(original, main, today)) {
                        is Conversion.Converted -> {
                            // Unlike accounts, every debt conversion feeds the caption, since
                            // debts have no archive flag.
                            c.rates.forEach { usedRates[it.base] = it }
                            c.result
                        }
                        is Conversion.MissingRate -> {
                            missing.add(c.currency)
                            null
                        }
                    }
                }
                // The sign picks the side, so someone with +500 in one currency and −200 in
                // another is listed in both lines.
                val bucket = if (b.saldoMinor > 0L) owedMeNames else iOweNames
                // Names are deduplicated per side by string, so two people with the same name show
                // once.
                if (p.name !in bucket) bucket.add(p.name)
                // Имена пишутся всегда, даже без курса; в суммы идут только пересчитанные позиции.
                if (converted != null) {
                    if (b.saldoMinor > 0L) owedToMe = owedToMe.plus(converted)
                    else iOwe = iOwe.plus(converted)
                }
            }
        }
        // Всё погашено — ни одной ненулевой позиции ни в одну сторону.
        return DebtsGroup(
            owedToMe = owedToMe,
            iOwe = iOwe,
            net = owedToMe.minus(iOwe),
            namesOwedToMe = namesLine(owedMeNames),
            namesIOwe = namesLine(iOweNames),
            allSettled = owedMeNames.isEmpty() && iOweNames.isEmpty(),
        )
    }

    /** Имена через запятую; > [MAX_NAMES] — первые [MAX_NAMES] через «, » и «и ещё N». */
    internal fun namesLine(names: List<String>): String =
        if (names.size <= MAX_NAMES) names.joinToString(", ")
        else names.take(MAX_NAMES).joinToString(", ") + " и ещё ${names.size - MAX_NAMES}"

    /** «Курсы ЦБ Армении на 24.10 · 1 USD = 387,40 AMD». null, если конверсий не было. */
    private fun ratesCaption(used: List<ExchangeRate>, today: LocalDate): String? {
        if (used.isEmpty()) return null
        // The Armenian central bank prefix is used only when every used rate has that source. Any
        // mix falls back to the plain prefix.
        val allCba = used.all { it.source == RateSource.CBA }
        val prefix = if (allCba) "Курсы ЦБ Армении" else "Курсы"
        // The caption shows the newest rate date among those used, even if some rates are older.
        val asOf = longDate(used.maxOf(ExchangeRate::date), today)
        // Non-breaking spaces keep the amount and currency symbol on one line.
        val list = used.joinToString(" · ") { r ->
            "1\u00a0${currencySymbol(r.base)} = ${formatRate(r.rate)}\u00a0${currencySymbol(r.quote)}"
        }
        return "$prefix на $asOf · $list"
    }
}
