/*
 * Works out the account-currency amount for an operation entered in another currency, using exact
 * integer math. AMD accounts linked to a bank try a USD rate from a bank snapshot first. Every
 * other case, and any bank lookup that finds nothing, uses official rates quoted against AMD.
 * Those rates come from the local repository and are topped up on demand from the history loader
 * and, for recent dates, from the market source, so a lookup may do network work. A missing rate
 * is returned as PrefillResult.MissingRate, not thrown.
 */
package app.moneta.core.rates.internal

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.PaymentSystem
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.rate.BankRate
import app.moneta.core.model.rate.BankRateType
import app.moneta.core.model.rate.ExchangeRate
import app.moneta.core.model.rate.RateSource
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.BankRateRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.rates.AmountPrefill
import app.moneta.core.rates.Prefill
import app.moneta.core.rates.PrefillDirection
import app.moneta.core.rates.PrefillResult
import app.moneta.core.rates.RatesCalendar
import app.moneta.core.rates.RatesHistoryLoader
import app.moneta.core.rates.source.MarketRatesSource
import com.ionspin.kotlin.bignum.integer.BigInteger
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/** The bank rate side for a direction: sell for expenses, buy otherwise. */
private fun BankRate.side(direction: PrefillDirection): FixedDecimal? =
    if (direction == PrefillDirection.EXPENSE) sell else buy

/**
 * Pure `amount_minor × num / den`, rounded
 * half-away-from-zero to the target's minor units,
 * exact through BigInteger math.
 */
private fun Money.convert(target: CurrencyCode, numerator: List<Long>, denominator: List<Long>): Money {
    // All scaling goes into one fraction: num holds the multipliers and 10^(target minor units),
    // and den holds 10^(source minor units) and the divisors, so a single division does the whole
    // conversion.
    var num = BigInteger.fromLong(amountMinor)
    for (factor in numerator) num = num * BigInteger.fromLong(factor)
    num *= BigInteger.TEN.pow(CurrencyMinorUnits.of(target))
    var den = BigInteger.TEN.pow(CurrencyMinorUnits.of(currency))
    for (factor in denominator) den *= BigInteger.fromLong(factor)
    var (quotient, remainder) = num.divrem(den)
    // Rounds half away from zero: with num 5 and den 2, quotient 2 and remainder 1 give 1×2 ≥ 2,
    // so the result is 3. A negative num moves the quotient down by one instead.
    if (remainder.abs() * BigInteger.TWO >= den) {
        quotient = if (num.isNegative) quotient - BigInteger.ONE else quotient + BigInteger.ONE
    }
    return Money(quotient.longValue(true), target)
}

internal class DefaultAmountPrefill(
    private val accounts: AccountRepository,
    private val bankRates: BankRateRepository,
    private val rates: ExchangeRateRepository,
    private val history: RatesHistoryLoader,
    private val market: MarketRatesSource,
    private val store: RateStore,
    private val clock: Clock,
) : AmountPrefill {

    override suspend fun prefill(
        accountId: AccountId,
        original: Money,
        date: LocalDate,
        direction: PrefillDirection,
    ): PrefillResult {
        // Only the first value of the account flow is read. A missing account, or an amount
        // already in the account's currency, throws, so later steps can assume the two currencies
        // differ.
        val account = accounts.observeAccount(accountId).first()
            ?: throw DomainException.NotFound("Account", accountId.value.toString())
        if (original.currency == account.currency) {
            throw DomainException.InvalidInput("Original amount must be in a currency other than the account's")
        }
        // Bank rates apply only to AMD accounts; when none is found, the official path runs.
        if (account.currency == RatesCalendar.AMD) {
            val bankRate = account.bankRate(date, direction)
            if (bankRate != null) return account.byBank(original, date, direction, bankRate)
        }
        return account.byOfficial(original, date)
    }

    private suspend fun Account.bankRate(date: LocalDate, direction: PrefillDirection): BankRate? {
        // Accounts without a rateBank never use bank rates. Dates before yesterday need a snapshot
        // on exactly that day, while later dates take the newest snapshot from yesterday or today.
        val bank = rateBank ?: return null
        val today = RatesCalendar.today(clock)
        val yesterday = today - ONE_DAY
        val snapshotDate = if (date < yesterday) {
            bankRates.latestSnapshotDate(bank, date, date)
        } else {
            bankRates.latestSnapshotDate(bank, yesterday, today)
        } ?: return null
        // Keeps only USD rows that have the side this direction needs, and prefers CARD over
        // NONCASH; no other type is chosen.
        val usd = bankRates.snapshot(bank, snapshotDate).orEmpty()
            .filter { it.currency == USD && it.side(direction) != null }
        return usd.firstOrNull { it.type == BankRateType.CARD }
            ?: usd.firstOrNull { it.type == BankRateType.NONCASH }
    }

    private suspend fun Account.byBank(
        original: Money,
        date: LocalDate,
        direction: PrefillDirection,
        bankRate: BankRate,
    ): PrefillResult {
        // Non-null because bankRate filtered on this side.
        val usdRate = bankRate.side(direction)!!.scaled
        val source = if (bankRate.type == BankRateType.CARD) {
            ConversionSource.BANK_CARD
        } else ConversionSource.BANK_NONCASH
        if (original.currency == USD) {
            val amount = original.convert(RatesCalendar.AMD, listOf(usdRate), listOf(SCALE_FACTOR))
            return PrefillResult.Ready(Prefill(amount, source, bankRate.bank, bankRate.type, bankRate.date, false))
        }
        // Other currencies cross through USD: amount = original × stored × usdRate × markup / (cba
        // × SCALE_FACTOR × 100), where the scales of the two official rates cancel.
        val stored = officialRate(original.currency, date) ?: return missingRate(original.currency, date)
        val cba = officialRate(USD, date) ?: return missingRate(USD, date)
        // Visa expenses get the 102/100 factor, so 1000 minor units become 1020.
        val visaMarkup = direction == PrefillDirection.EXPENSE && paymentSystem == PaymentSystem.VISA
        val multipliers = listOf(stored.rate.scaled, usdRate, if (visaMarkup) VISA_MARKUP_PERCENT else 100L)
        val divisors = listOf(cba.rate.scaled, SCALE_FACTOR, 100L)
        val amount = original.convert(RatesCalendar.AMD, multipliers, divisors)
        return PrefillResult.Ready(Prefill(amount, source, bankRate.bank, bankRate.type, bankRate.date, visaMarkup))
    }

    private suspend fun Account.byOfficial(original: Money, date: LocalDate): PrefillResult {
        // AMD needs no rate, so SCALE_FACTOR acts as a rate of one on that side. Because the
        // currencies differ, at least one rate is looked up, which keeps priced non-empty for
        // maxOf.
        val fromRate = if (original.currency == RatesCalendar.AMD) {
            null
        } else {
            officialRate(original.currency, date) ?: return missingRate(original.currency, date)
        }
        val toRate = if (currency == RatesCalendar.AMD) {
            null
        } else {
            officialRate(currency, date) ?: return missingRate(currency, date)
        }
        val priced = listOfNotNull(fromRate, toRate)
        val amount = original.convert(
            currency,
            listOf(fromRate?.rate?.scaled ?: SCALE_FACTOR),
            listOf(toRate?.rate?.scaled ?: SCALE_FACTOR),
        )
        // Reports MARKET if either rate came from the market, together with the newer rate date.
        val source = if (priced.any { it.source == RateSource.MARKET }) {
            ConversionSource.MARKET
        } else ConversionSource.CBA
        val rateDate = priced.maxOf { it.date }
        return PrefillResult.Ready(Prefill(amount, source, null, null, rateDate, false))
    }

    private suspend fun officialRate(currency: CurrencyCode, date: LocalDate): ExchangeRate? {
        // Future dates are clamped to today, and a stored rate within 10 days of the anchor is
        // used as is.
        val today = RatesCalendar.today(clock)
        val anchor = if (date <= today) date else today
        val cutoff = anchor - STALE_AFTER
        val local = stored(currency, anchor)
        if (local != null && local.date >= cutoff) return local
        quietly { history.load(setOf(currency), anchor - HISTORY_WINDOW, anchor) }
        val afterCba = stored(currency, anchor)
        if (afterCba != null && afterCba.date >= cutoff) return afterCba
        // Past anchors return a stale or null rate without asking the market. Yesterday and today
        // fetch the latest market rate and read as of today, falling back to the stale rate.
        if (anchor < today - ONE_DAY) return afterCba
        quietly { store.writeMarket(market.latest(currency)) }
        return stored(currency, today) ?: afterCba
    }

    private suspend fun stored(currency: CurrencyCode, asOf: LocalDate): ExchangeRate? =
        rates.observeRateOnOrBefore(currency, RatesCalendar.AMD, asOf).first()

    /**
     * Cancellation is rethrown so it still propagates; other exceptions are dropped.
     */
    private suspend fun quietly(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Refresh failures are ignored; callers fall back to stored rates.
        }
    }

    private fun missingRate(currency: CurrencyCode, date: LocalDate): PrefillResult.MissingRate =
        PrefillResult.MissingRate(currency, date)

    private companion object {
        val USD = CurrencyCode("USD")
        // The scaled form of 1, which divides out one rate's fixed-point scale.
        val SCALE_FACTOR = FixedDecimal.parse("1").scaled
        val ONE_DAY = DatePeriod(days = 1)
        val STALE_AFTER = DatePeriod(days = 10)
        val HISTORY_WINDOW = DatePeriod(days = 30)

        // Percentage applied to Visa card expenses.
        const val VISA_MARKUP_PERCENT = 102L
    }
}
