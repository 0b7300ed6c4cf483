/*
 * Builds the caption lines shown above the account-amount field of a conversion: the rate between
 * the original and account amounts, and where that rate came from. rateText derives the displayed
 * rate from two Money values. sourceLine, storedLine and manualLine join that rate with a source
 * description into a SourceLine, which also carries an icon name and an optional reset label or
 * rateAm flag. The missing, failed and loading builders return fixed texts. The object keeps no
 * state, so its calls can be made in any order.
 */
package app.moneta.feature.operations.entry.logic

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.formatRate
import app.moneta.core.designsystem.mapping.bankNameGenitive
import app.moneta.core.designsystem.mapping.usesRateAm
import app.moneta.core.model.account.Account
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.rate.BankRateType
import app.moneta.core.rates.Prefill
import app.moneta.core.rates.PrefillDirection
import app.moneta.core.rates.RatesCalendar
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/** Собирает текстовую подсказку над полем суммы: откуда взят курс и как именно его считали. */
object ConversionText {

    /**
     * Человекочитаемый курс между исходной валютой и валютой счёта, например «1 $ = 1,23 €».
     * Возвращает `null`, если одна из сумм не положительна или расчёт переполняется.
     */
    fun rateText(original: Money, accountAmount: Money): String? {
        // A zero or negative amount on either side gives no rate, and join then shows only the
        // source text.
        if (original.amountMinor <= 0 || accountAmount.amountMinor <= 0) return null
        // Приводим обе минор-суммы к общему масштабу:
        // ratio = (accountAmount · 10^origExp) / (original · 10^accExp).
        val origExp = CurrencyMinorUnits.of(original.currency)
        val accExp = CurrencyMinorUnits.of(accountAmount.currency)
        // Worked example: 50.00 in a currency with exponent 2 (5000 minor) against 20000 in a
        // currency with exponent 0 gives aNum = 20000·1 = 20000 and aDen = 5000·100 = 500000, so
        // the ratio is 0.04.
        val aNum = multiplyOrNull(accountAmount.amountMinor, pow10(origExp)) ?: return null
        val aDen = multiplyOrNull(original.amountMinor, pow10(accExp)) ?: return null
        // Any ArithmeticException from ofRatio is turned into null rather than being passed to the
        // caller.
        val ratio = try {
            FixedDecimal.ofRatio(aNum, aDen)
        } catch (e: ArithmeticException) {
            return null
        }
        // Курс ниже единицы показываем с 4 знаками, иначе с 2.
        val decimals = if (ratio < FixedDecimal.parse("1")) 4 else 2
        // Non-breaking spaces keep each number on the same line as its currency symbol.
        return "1\u00A0${currencySymbol(original.currency)} = ${formatRate(ratio, decimals)}\u00A0${currencySymbol(accountAmount.currency)}"
    }

    /** Строка «откуда взяли курс» над полем суммы счёта. */
    fun sourceLine(
        prefill: Prefill,
        original: Money,
        account: Account,
        opDate: LocalDate,
        today: LocalDate,
        direction: PrefillDirection,
    ): SourceLine {
        // The rate is measured against the prefilled account amount, not against an amount the
        // user typed.
        val rate = rateText(original, prefill.amount)
        val dateText = dayMonth(prefill.rateDate)

        val bank = prefill.bank
        if (bank != null) {
            val bankName = bankNameGenitive(bank)
            // Each pair holds the nominative and dative forms of the rate-type adjective, and any
            // type other than CARD or NONCASH is shown as cash.
            val type = when (prefill.bankRateType) {
                BankRateType.CARD -> "карточный" to "карточному"
                BankRateType.NONCASH -> "безналичный" to "безналичному"
                else -> "наличный" to "наличному"
            }
            val kind = type.first
            val kindAdj = type.second
            val rateWord = if (direction == PrefillDirection.INCOME) "курс покупки" else "курс"
            // A dollar original is described as a single bank step. Any other currency is
            // described as two steps: to dollars at the central-bank rate, then from dollars to
            // the account currency at the bank rate.
            val chain = if (original.currency == USD) {
                "$kind $rateWord $bankName на $dateText"
            } else {
                val source = "${currencySymbol(original.currency)} → $ по ЦБ"
                // The Visa note appears only when the prefill reports the markup.
                val visa = if (prefill.visaMarkup) " + 2 % Visa" else ""
                val rateWordDative = if (direction == PrefillDirection.INCOME) "курсу покупки" else "курсу"
                "$source$visa, $ → ${currencySymbol(account.currency)} по $kindAdj $rateWordDative $bankName"
            }
            return SourceLine("account_balance", join(rate, chain), rateAm = usesRateAm(bank))
        }

        // This branch is reached only when the prefill has no bank. Every source except MARKET is
        // described as the Armenian central-bank rate, and a cross through AMD is mentioned for
        // non-AMD accounts.
        val src = when (prefill.source) {
            ConversionSource.MARKET -> "рыночный курс"
            else -> if (account.currency != AMD) {
                "курс ЦБ Армении (кросс через ${currencySymbol(AMD)})"
            } else {
                "курс ЦБ Армении"
            }
        }
        // Для AMD-счёта поясняем, почему вместо курса банка взят курс ЦБ.
        val bankNote = if (account.currency == AMD) {
            when {
                account.rateBank == null -> " — у счёта не задан банк"
                // Example: with today on the 15th the cutoff is the 14th, so an operation dated
                // the 13th gets the past-days note, while one dated the 14th or 15th gets "not
                // yet".
                opDate < today.minus(DatePeriod(days = 1)) -> " — курса банка за прошлые дни нет"
                else -> " — курса банка ещё нет"
            }
        } else ""
        return SourceLine("sync", join(rate, "$src на $dateText$bankNote"))
    }

    /**
     * resetText is set only when there is a prefilled amount to return to. storedLine passes null,
     * so saved manual conversions show no restore label.
     */
    fun manualLine(prefillAmount: Money?): SourceLine {
        // Подпись для возврата к предзаполненной сумме, если она есть.
        val restore = prefillAmount?.let { "вернуть ${formatAmount(it, sign = AmountSign.None)}" }
        return SourceLine("edit", "Правлено вручную", resetText = restore)
    }

    /** Строка происхождения для уже сохранённой конвертации. */
    fun storedLine(
        original: Money,
        accountAmount: Money,
        source: ConversionSource,
        opDate: LocalDate,
        rateBank: Bank? = null,
    ): SourceLine {
        val rate = rateText(original, accountAmount)
        val date = dayMonth(opDate)
        // Each ConversionSource has its own branch and there is no else branch, so a new source
        // value has to be handled here.
        return when (source) {
            ConversionSource.MANUAL -> manualLine(prefillAmount = null)
            ConversionSource.IMPORT -> SourceLine(
                "download",
                join(rate, "суммы из выписки, без пересчёта"),
            )
            // For stored bank conversions without a known rateBank, rateAm is false.
            ConversionSource.BANK_CARD -> SourceLine(
                "account_balance",
                join(rate, "карточный курс банка на $date"),
                rateAm = rateAm(rateBank),
            )
            ConversionSource.BANK_NONCASH -> SourceLine(
                "account_balance",
                join(rate, "безналичный курс банка на $date"),
                rateAm = rateAm(rateBank),
            )
            ConversionSource.CBA -> SourceLine(
                "sync",
                join(rate, "курс ЦБ Армении на $date"),
            )
            ConversionSource.MARKET -> SourceLine(
                "sync",
                join(rate, "рыночный курс на $date"),
            )
        }
    }

    /** Нет курса для валюты [currency] на дату операции. */
    fun missingRateLine(currency: CurrencyCode, date: LocalDate): SourceLine =
        SourceLine(
            "sync_problem",
            "Курса ${currencySymbol(currency)} на ${dayMonth(date)} нет — введите сумму в валюте счёта",
        )

    /**
     * Unlike missingRateLine, this caption names no currency or date.
     */
    fun failedLine(): SourceLine =
        SourceLine("sync_problem", "Не удалось получить курс — введите сумму в валюте счёта")

    fun loadingLine(): SourceLine =
        SourceLine("sync", "Ищем курс…")

    private fun rateAm(bank: Bank?): Boolean = bank != null && usesRateAm(bank)

    /**
     * The rate prefix is dropped whenever rateText returned null.
     */
    private fun join(rate: String?, tail: String): String =
        if (rate == null) tail else "$rate · $tail"

    /** «13 октября»: the day and the genitive month name. */
    private fun dayMonth(date: LocalDate): String =
        RuDates.dayMonth(date)

    /** `a · b` с проверкой переполнения: `null`, если результат не влезает в Long. */
    private fun multiplyOrNull(a: Long, b: Long): Long? =
        if (a > Long.MAX_VALUE / b) null else a * b

    /** `10^power` для неотрицательного `power`. */
    private fun pow10(power: Int): Long {
        var result = 1L
        var i = 0
        // A power of zero or less skips the loop and returns 1.
        while (i < power) {
            result *= 10L
            i++
        }
        return result
    }
}

/** A dollar original is converted by the bank rate in one step. */
private val USD = CurrencyCode("USD")

/** The anchor currency of the central-bank rates. */
private val AMD = RatesCalendar.AMD
