/*
 * Converts stored account rows into the domain Account model and supplies two loan-term values in
 * their nullable column form for writing back. Row ids become typed ids through toUuid, flags go
 * through toBool, dates through toLocalDate, and enum-like text through each type's valueOf, so
 * stored text that valueOf does not accept makes the conversion throw.
 */
package app.moneta.core.database.repository

import app.moneta.core.database.Account
import app.moneta.core.database.internal.externalRefOf
import app.moneta.core.database.internal.metaOf
import app.moneta.core.database.internal.toBool
import app.moneta.core.database.internal.toDb
import app.moneta.core.database.internal.toDbDate
import app.moneta.core.database.internal.toLocalDate
import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.account.LoanTerms
import app.moneta.core.model.account.PaymentSystem
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.rate.Bank
import app.moneta.core.model.account.Account as DomainAccount

/**
 * The currency column is used twice, as the account's currency and as the currency of the start
 * balance, so the two always agree.
 */
internal fun Account.toDomain(): DomainAccount = DomainAccount(
    id = AccountId(id.toUuid()),
    name = name,
    type = AccountType.valueOf(type),
    currency = CurrencyCode(currency),
    inBudget = in_budget.toBool(),
    archived = archived.toBool(),
    startBalance = Money(start_balance, CurrencyCode(currency)),
    startDate = start_date.toLocalDate(),
    // Loan terms are stored only when an interest rate is set
    loanTerms = terms_interest_rate?.let {
        // A row with an interest rate must also have terms_start_date, or the non-null assertion
        // throws; a missing capitalization value reads as 0L, which toBool turns into the flag's
        // off state.
        LoanTerms(
            interestRatePercent = FixedDecimal(it),
            startDate = terms_start_date!!.toLocalDate(),
            periodCount = terms_period_count?.toInt(),
            periodUnit = terms_period_unit?.let(PeriodUnit::valueOf),
            capitalization = (terms_capitalization ?: 0L).toBool(),
            payoffStep = terms_payoff_step?.toInt(),
            payoffUnit = terms_payoff_unit?.let(PeriodUnit::valueOf),
        )
    },
    externalRef = externalRefOf(external_source, external_id),
    meta = metaOf(created_at, updated_at, deleted_at, author_id),
    rateBank = rate_bank?.let(Bank::valueOf),
    paymentSystem = payment_system?.let(PaymentSystem::valueOf),
    countInSavings = count_in_savings.toBool(),
)

/**
 * Null both when there are no terms and when the terms have no start date.
 */
internal fun LoanTerms?.termsStartDate(): Long? = this?.let { it.startDate?.toDbDate() }

/**
 * Null only when there are no terms; otherwise the capitalization flag in its database form.
 */
internal fun LoanTerms?.capitalizationDb(): Long? = this?.let { it.capitalization.toDb() }
