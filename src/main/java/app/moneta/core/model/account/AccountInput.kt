/*
 * Holds the fields needed to create an account, with the start balance as a raw minor-unit Long,
 * and refuses construction when the name is blank.
 */
package app.moneta.core.model.account

import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.CurrencyCode
import kotlinx.datetime.LocalDate

/**
 * Input for creating an account. **No `id`** and no
 * [app.moneta.core.model.common.RecordMeta].
 */
data class AccountInput(
    val name: String,
    val type: AccountType,
    val currency: CurrencyCode,
    val inBudget: Boolean,
    val archived: Boolean,
    val startBalanceMinor: Long,
    val startDate: LocalDate,
    val loanTerms: LoanTerms?,
) {
    init {
        // Trimming first means a name made only of spaces, such as "   ", also fails.
        if (name.trim().isEmpty()) {
            throw DomainException.InvalidInput("Account name must not be blank")
        }
    }
}
