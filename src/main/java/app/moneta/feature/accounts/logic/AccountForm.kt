package app.moneta.feature.accounts.logic

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.account.LoanTerms
import app.moneta.core.model.account.PaymentSystem
import app.moneta.core.model.account.countsInSavingsByDefault
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.Bank
import kotlinx.datetime.LocalDate

/**
 * Черновик формы счёта. В отличие от [AccountInput] может быть невалидным;
 * готовый [AccountInput] получается только через [validate] в
 * [AccountFormResult.Valid].
 *
 * [currency] и [startBalance] — строки в том виде, как их вводит
 * пользователь; в доменные значения они превращаются при валидации.
 */
data class AccountForm(
    val name: String,
    val type: AccountType,
    val currency: String,
    val startBalance: String,
    val startDate: LocalDate,
    val inBudget: Boolean,
    val archived: Boolean,
    val loanTerms: LoanTerms?,
    val rateBank: Bank? = null,
    val paymentChoice: PaymentChoice = PaymentChoice.None,
    /** Явная настройка учёта в сбережениях; `null` — умолчание для типа счёта. */
    val countInSavings: Boolean? = null,
) {
    /**
     * Действующее значение учёта в сбережениях: сначала явный
     * [countInSavings], иначе [countsInSavingsByDefault] для [type].
     */
    fun savingsOn(): Boolean = countInSavings ?: type.countsInSavingsByDefault()

    /**
     * Банк и платёжная система для курсов. Только для [AccountType.CARD];
     * для остальных типов оба значения `null`. [PaymentChoice.Other] и
     * [PaymentChoice.None] дают `null` в качестве платёжной системы.
     */
    fun rateSettings(): Pair<Bank?, PaymentSystem?> {
        // Non-card accounts never get a bank or payment system, even if these fields were filled
        // before the type was changed.
        if (type != AccountType.CARD) return null to null
        val paymentSystem = when (paymentChoice) {
            PaymentChoice.Visa -> PaymentSystem.VISA
            PaymentChoice.Mastercard -> PaymentSystem.MASTERCARD
            PaymentChoice.Other, PaymentChoice.None -> null
        }
        return rateBank to paymentSystem
    }

    /**
     * Collects every error instead of stopping at the first. The name is trimmed both for the
     * check and for the saved value.
     */
    fun validate(): AccountFormResult {
        val errors = mutableListOf<AccountFormError>()
        if (name.trim().isEmpty()) errors += AccountFormError.EmptyName
        // Case and surrounding spaces are ignored: " usd " becomes "USD" before the pattern check.
        val code = currency.trim().uppercase()
            .takeIf { CURRENCY_PATTERN.matches(it) }
            ?.let(::CurrencyCode)
        if (code == null) errors += AccountFormError.BadCurrency

        // Пробелы и U+2060 убираются, запятая считается десятичным
        // разделителем; пустая строка — ноль.
        val startMinor = code?.let { resolvedCode ->
            val raw = startBalance.filterNot { it.isWhitespace() || it == '\u2060' }.replace(',', '.')
            // Turns "1 500,50" into "1500.50" before parsing.
            if (raw.isEmpty()) 0L
            else try {
                // Both exceptions mark the balance invalid instead of escaping validate.
                Money.ofDecimal(raw, resolvedCode).amountMinor
            } catch (e: NumberFormatException) {
                null
            } catch (e: ArithmeticException) {
                null
            }
        }
        // The balance is parsed only once the currency is known. With a bad currency, only
        // BadCurrency is reported.
        if (code != null && startMinor == null) {
            errors += AccountFormError.BadBalance
        }

        // With any error present, one of these values is always null. The null checks also let the
        // compiler treat both as non-null below.
        if (errors.isNotEmpty() || code == null || startMinor == null) {
            return AccountFormResult.Invalid(errors)
        }
        return AccountFormResult.Valid(
            AccountInput(
                name = name.trim(),
                type = type,
                currency = code,
                inBudget = inBudget,
                archived = archived,
                startBalanceMinor = startMinor,
                startDate = startDate,
                loanTerms = loanTerms,
            ),
        )
    }

    companion object {
        /**
         * Applied after uppercase(), so only three Latin letters pass. Cyrillic letters never
         * match.
         */
        private val CURRENCY_PATTERN = Regex("[A-Z]{3}")

        /** Пустой черновик нового счёта в заданной валюте с датой [today]. */
        fun blank(currency: CurrencyCode, today: LocalDate): AccountForm =
            AccountForm(
                name = "",
                type = AccountType.CARD,
                currency = currency.value,
                startBalance = "",
                startDate = today,
                inBudget = true,
                archived = false,
                loanTerms = null,
            )

        /**
         * Черновик из существующего счёта. Баланс переводится в десятичную
         * строку с запятой в качестве разделителя.
         */
        fun of(account: Account): AccountForm =
            AccountForm(
                name = account.name,
                type = account.type,
                currency = account.currency.value,
                startBalance = account.startBalance.toDecimalString()
                    .replace('.', ','),
                startDate = account.startDate,
                inBudget = account.inBudget,
                archived = account.archived,
                loanTerms = account.loanTerms,
                rateBank = account.rateBank,
                paymentChoice = when (account.paymentSystem) {
                    // The account stores no "Other" system. A card saved with PaymentChoice.Other
                    // reopens as None.
                    null -> PaymentChoice.None
                    PaymentSystem.VISA -> PaymentChoice.Visa
                    PaymentSystem.MASTERCARD -> PaymentChoice.Mastercard
                },
                countInSavings = account.countInSavings,
            )
    }
}
