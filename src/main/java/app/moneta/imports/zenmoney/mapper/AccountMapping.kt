/*
 * Converts the accounts of a ZenMoney diff into importable account inputs. mapAccounts first
 * collects the ids of `debt` accounts, then checks each remaining account in turn: its type,
 * title, currency and both balances. Each account that fails a check is recorded in the shared
 * notes with one skip reason. LOAN and DEPOSIT accounts also get loan terms from loanTermsOf,
 * which relies on periodUnitOf and parseDateOrNull. The result holds the kept accounts, the debt
 * ids and the resolved currency of each kept account.
 */
package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.account.LoanTerms
import app.moneta.core.model.common.PeriodUnit
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.imports.zenmoney.dto.ZenAccount
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.MappedAccount
import app.moneta.imports.zenmoney.model.SkipReason

import kotlinx.datetime.LocalDate

import kotlin.time.Instant

// Maps ZenMoney `cash`/`ccard`/`checking`/`loan`/`deposit` accounts (plus
// `emoney`, treated as a regular bank account) into [AccountInput]. `debt`-type
// accounts are excluded here, but their ids are returned.

const val DEBT_ACCOUNT_TYPE = "debt"

/**
 * Matching ignores case, so "Month" and "MONTH" both give MONTH; null or any other text gives
 * null.
 */
internal fun periodUnitOf(raw: String?): PeriodUnit? =
    when (raw?.lowercase()) {
        "day" -> PeriodUnit.DAY
        "week" -> PeriodUnit.WEEK
        "month" -> PeriodUnit.MONTH
        "year" -> PeriodUnit.YEAR
        else -> null
    }

/**
 * Matching is exact and case-sensitive; any type not listed gives null, which mapAccounts records
 * as an unsupported shape.
 */
private fun accountTypeOf(type: String): AccountType? =
    when (type) {
        "emoney", "checking" -> AccountType.BANK_ACCOUNT
        "cash" -> AccountType.CASH
        "ccard" -> AccountType.CARD
        "loan" -> AccountType.LOAN
        "deposit" -> AccountType.DEPOSIT
        else -> null
    }

/**
 * Parses a plain ISO date; anything the library can't treat as a plain date
 * is treated as absent rather than fabricated.
 */
private fun parseDateOrNull(raw: String?): LocalDate? {
    if (raw == null) return null
    // A parse failure is caught and returned as null instead of being thrown.
    return runCatching { LocalDate.parse(raw) }.getOrNull()
}

/**
 * Returns null unless both the rate and the start date can be read; the two frequency pairs are
 * optional parts of the terms.
 */
private fun loanTermsOf(account: ZenAccount): LoanTerms? {
    // A missing percent, or a parse or arithmetic failure on the normalized text, makes the whole
    // result null.
    val annualRate = account.percent?.let { percent ->
        try {
            FixedDecimal.parse(percent.normalizeZenDecimal())
        } catch (e: NumberFormatException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
    } ?: return null
    val startDate = parseDateOrNull(account.startDate) ?: return null
    // Frequency pairs are all-or-nothing: an offset/payment without its unit
    // would be an ambiguous loan schedule. An invalid/incomplete pair is
    // omitted entirely rather than partially mapped.
    val offsetUnit = periodUnitOf(account.endDateOffsetInterval)
    val endDateOffset = account.endDateOffset?.takeIf { offsetUnit != null }
    val paymentUnit = periodUnitOf(account.payoffInterval)
    // A step of 0 is dropped, as is a step whose interval gives no unit; for example, step 3 with
    // an unrecognised interval maps to no payoff schedule.
    val paymentStep = account.payoffStep?.takeIf { it != 0 && paymentUnit != null }
    // Each unit is kept only when its count survived, so a unit without a count is dropped too.
    return LoanTerms(
        interestRatePercent = annualRate,
        startDate = startDate,
        periodCount = endDateOffset,
        periodUnit = offsetUnit.takeIf { endDateOffset != null },
        capitalization = account.capitalization ?: false,
        payoffStep = paymentStep,
        payoffUnit = paymentUnit.takeIf { paymentStep != null },
    )
}

internal fun mapAccounts(
    diff: ZenmoneyDiff,
    currencies: Map<Int, CurrencyCode>,
    earliestOperationByAccount: Map<String, LocalDate>,
    today: LocalDate,
    notes: MappingNotes,
): AccountMappingResult {
    // Debt ids are collected in a separate first pass, so the result can report them even though
    // the loop skips them.
    val debtAccountIds = diff.account
        .filter { it.type == DEBT_ACCOUNT_TYPE }
        .map { it.id }
        .toSet()

    val mapped = mutableListOf<MappedAccount>()
    val currencyByAccount = mutableMapOf<String, CurrencyCode>()
    for (account in diff.account) {
        if (account.id in debtAccountIds) continue
        val type = accountTypeOf(account.type)
        // The checks run in a fixed order (type and title, then currency, then amounts), so only
        // the first failing check's reason is recorded.
        if (type == null || account.title.isBlank()) {
            notes.skip(EntityKind.ACCOUNT, SkipReason.UNSUPPORTED_SHAPE)
            continue
        }
        val currency = account.instrument?.let { currencies[it] }
        if (currency == null) {
            notes.skip(EntityKind.ACCOUNT, SkipReason.UNKNOWN_INSTRUMENT)
            continue
        }
        // Both balances are converted to minor units of the account's currency; either one coming
        // back null skips the account.
        val openingBalance = account.startBalance.toMinorOrNull(currency)
        val currentBalance = account.balance.toMinorOrNull(currency)
        if (openingBalance == null || currentBalance == null) {
            notes.skip(EntityKind.ACCOUNT, SkipReason.INVALID_AMOUNT)
            continue
        }
        // Each rounded balance is counted separately, so one account can add 2.
        if (openingBalance.rounded) notes.roundedAmounts++
        if (currentBalance.rounded) notes.roundedAmounts++

        val isLoan = type == AccountType.LOAN || type == AccountType.DEPOSIT
        val terms = if (isLoan) loanTermsOf(account) else null
        // A LOAN/DEPOSIT account whose terms can't be read completely is
        // still imported, without loan terms; the gap is counted.
        if (isLoan && terms == null) notes.incompleteLoanTerms++

        val openingDate = listOfNotNull(
            earliestOperationByAccount[account.id],
            terms?.startDate,
        ).minOrNull() ?: today

        // The start date is the earlier of the first operation date and the loan start date, or
        // today when neither exists.
        mapped += MappedAccount(
            zenId = account.id,
            input = AccountInput(
                name = account.title,
                type = type,
                currency = currency,
                inBudget = account.inBalance,
                archived = account.archive,
                startBalanceMinor = openingBalance.minor,
                startDate = openingDate,
                loanTerms = terms,
            ),
            expectedBalance = Money(currentBalance.minor, currency),
            zenChanged = Instant.fromEpochSeconds(account.changed),
        )
        // Only kept accounts get an entry here, so skipped and debt ids are absent from this map.
        currencyByAccount[account.id] = currency
    }
    return AccountMappingResult(mapped, debtAccountIds, currencyByAccount)
}
