package app.moneta.core.model.account

import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.RecordMeta
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.money.Money
import kotlinx.datetime.LocalDate

/**
 * Account. Money fields such as [startBalance] are [app.moneta.core.model.money.Money];
 * [externalRef] is opaque.
 */
data class Account(
    val id: AccountId,
    val name: String,
    val type: AccountType,
    val currency: CurrencyCode,
    val inBudget: Boolean,
    val archived: Boolean,
    val startBalance: Money,
    val startDate: LocalDate,
    val loanTerms: LoanTerms?,
    val externalRef: ExternalRef?,
    val meta: RecordMeta,
    // Bank used as the rate source for this account (optional).
    val rateBank: Bank? = null,
    // The payment network of the card this account holds (optional). NULL = not declared.
    val paymentSystem: PaymentSystem? = null,
    // Whether this account's balance counts as savings.
    val countInSavings: Boolean = true,
)
