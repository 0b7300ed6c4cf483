package app.moneta.feature.operations.entry.debt

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.tag.TagId
import app.moneta.feature.operations.entry.logic.AmountExpression
import app.moneta.feature.operations.entry.logic.AmountResult
import kotlinx.datetime.LocalDate

/** Minor digits used to evaluate the amount while no account is chosen. */
private const val DEFAULT_MINOR_DIGITS = 2

data class DebtDraft(
    val kind: DebtEntryKind,
    /** Null while no existing person is chosen. */
    val personId: PayeeId?,
    val newPersonName: String?,
    val accountId: AccountId?,
    val amount: AmountExpression,
    val date: LocalDate,
    /** The spending category — applies only when you give the loan from a budget-tracked account. */
    val categoryId: CategoryId?,
    val comment: String? = null,
    val tagIds: Set<TagId> = emptySet(),
) {
    /** Changing the operation clears the category; the remaining fields carry over. */
    fun withKind(next: DebtEntryKind): DebtDraft =
        if (next == kind) this else copy(kind = next, categoryId = null)

    /**
     * Returns only the first error, checked in order: person, amount, account. Null means the
     * draft can be saved.
     */
    fun validate(accounts: List<Account>): DebtError? {
        if (personId == null && newPersonName.isNullOrBlank()) return DebtError.NoPerson
        val account = accounts.firstOrNull { it.id == accountId }
        // With no account chosen, the amount is still checked using two minor digits, so amount
        // errors surface without an account.
        val minorUnits = account?.currency?.let(CurrencyMinorUnits::of) ?: DEFAULT_MINOR_DIGITS
        when (amount.evaluate(minorUnits)) {
            AmountResult.Empty -> return DebtError.NoAmount
            AmountResult.NotPositive -> return DebtError.NotPositive
            AmountResult.TooLarge -> return DebtError.TooLarge
            is AmountResult.Value -> Unit
        }
        // Comes after the amount checks, so an empty amount is reported before a missing account.
        if (account == null) return DebtError.NoAccount
        return null
    }

    /**
     * Builds the operation input. Call only once [validate] has passed.
     */
    fun toInput(
        accounts: List<Account>,
        counterparty: PayeeId,
        iOwe: Boolean,
    ): OperationInput {
        // Throws IllegalStateException for an invalid draft. Passing it makes the lookup and cast
        // below succeed.
        check(validate(accounts) == null) { "The draft has an error" }
        val account = accounts.first { it.id == accountId }
        // Uses the same minor digits as validate, so the cast to Value holds.
        val signed = amount.evaluate(CurrencyMinorUnits.of(account.currency)) as AmountResult.Value
        val direction = kind.direction(iOwe)

        val operation =
            OperationDetails.Debt(
                accountId = account.id,
                amountMinor = signed.minor,
                direction = direction,
                counterpartyId = counterparty,
                // The category applies only where the budget is touched: giving money from a budget-tracked account.
                categoryId = categoryId.takeIf { direction == DebtDirection.GIVEN && account.inBudget },
            )
        return OperationInput(date, operation, comment, tagIds)
    }
}
