package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.core.rates.PrefillDirection

import kotlinx.datetime.LocalDate

/**
 * Ключ пре-филла курса: счёт, сумма в иностранной валюте, дата и направление.
 * [Companion.of] даёт `null`, если валюта драфта совпадает с валютой счёта, драфт — перевод или нетронут,
 * либо сумма не вычисляется.
 */
internal data class PrefillKey(
    val accountId: AccountId,
    val original: Money,
    val date: LocalDate,
    val direction: PrefillDirection,
) {
    companion object {
        /** Валюта драфта, если она отличается от валюты счёта; без счёта и для перевода — null. */
        fun foreignCurrency(draft: EntryDraft, account: Account?): CurrencyCode? {
            // Transfers never get a key, whatever their currencies.
            if (account == null || draft.kind == EntryKind.Transfer) return null
            val currency = draft.currency ?: return null
            return currency.takeIf { it != account.currency }
        }

        fun of(draft: EntryDraft, account: Account?): PrefillKey? {
            val currency = foreignCurrency(draft, account) ?: return null
            // An untouched draft, such as one from postDraft, yields no key.
            if (draft.pristine) return null
            // The amount is scaled by the foreign currency's minor units, not the account's.
            val value = draft.amount.evaluate(CurrencyMinorUnits.of(currency))
            if (value !is AmountResult.Value) return null
            // Every kind except income maps to EXPENSE.
            val direction = if (draft.kind == EntryKind.Income) {
                PrefillDirection.INCOME
            } else {
                PrefillDirection.EXPENSE
            }
            // account is non-null here, because foreignCurrency returned a currency.
            return PrefillKey(requireNotNull(account).id, Money(value.minor, currency), draft.date, direction)
        }
    }
}
