/*
 * Feeds AccountsSummaryBuilder.compute an account list, a map of current balances, the main
 * currency, a one-rate table, a date and one debt person. It then checks each part of the summary:
 * the budget groups and hidden accounts, the totals in AMD, the currencies lacking a rate, the
 * rates caption and the debts line.
 */
package app.moneta.feature.accounts

import app.moneta.core.model.account.*
import app.moneta.core.model.debt.*
import app.moneta.core.model.money.*
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.rate.*
import app.moneta.core.rates.RateTable
import app.moneta.feature.accounts.logic.AccountsSummaryBuilder
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountsSummaryBuilderTest {
    private val amd = CurrencyCode("AMD")
    private val usd = CurrencyCode("USD")
    private val day = LocalDate(2024, 6, 1)

    private fun account(name: String, currency: String, minor: Long, inBudget: Boolean = true, archived: Boolean = false) =
        Account(AccountId(Uuid.random()), name, AccountType.CASH, CurrencyCode(currency), inBudget, archived,
            Money(minor, CurrencyCode(currency)), day, null, null, meta)

    /** Groups, totals in main, the missing-rate set (archived left out) and the debts line. */
    @Test fun groupsTotalsMissingRatesAndDebts() {
        val card = account("Карта", "AMD", 10_000_000)
        // Off budget and absent from the balance map, so it counts at its start balance: 10_000
        // minor = 100 USD × 400 = 40 000 AMD, the 4_000_000 off-budget total.
        val dollars = account("Доллары", "USD", 10_000, inBudget = false)
        // EUR has no rate, so this account is still listed in its group but left out of the total
        // and reported in missingRates.
        val euro = account("Евро", "EUR", 5_000)
        // Archived: it is listed under hidden, and its GEL, though also without a rate, is not
        // reported missing.
        val old = account("Старый", "GEL", 1_000, archived = true)
        val rates = RateTable(mapOf(usd to listOf(ExchangeRate(ExchangeRateId(Uuid.random()), day, usd, amd, FixedDecimal.parse("400"), RateSource.CBA, meta))))
        val anna = DebtPerson(PayeeId(Uuid.random()), "Аня",
            listOf(DebtBalance(amd, 500_000, day, 500_000, 0), DebtBalance(usd, -1_000, day, 1_000, 0)), day)

        // The balance map overrides the card's start balance, so the in-budget total is 8_000_000,
        // not 10_000_000.
        val summary = AccountsSummaryBuilder.compute(
            listOf(card, dollars, euro, old), mapOf(card.id to Money(8_000_000, amd)), amd, rates, day, listOf(anna),
        )

        assertEquals(Money(8_000_000, amd), summary.inBudget.total)
        assertEquals(listOf("Карта", "Евро"), summary.inBudget.items.map { it.name })
        assertEquals(Money(4_000_000, amd), summary.offBudget.total)
        assertTrue(summary.offBudget.items.single().offBudgetLabel)
        assertEquals(listOf("Старый"), summary.hidden.map { it.name })
        assertEquals(Money(12_000_000, amd), summary.total)
        assertEquals(setOf(CurrencyCode("EUR")), summary.missingRates)
        // Only the prefix is checked, so the date that follows is not fixed by this test.
        assertTrue(summary.ratesCaption!!.startsWith("Курсы ЦБ Армении на "))
        val debts = summary.debts!!
        assertEquals(listOf(500_000L, 400_000L, 100_000L), listOf(debts.owedToMe, debts.iOwe, debts.net).map { it.amountMinor })
        assertEquals("Аня" to "Аня", debts.namesOwedToMe to debts.namesIOwe)
    }
}
