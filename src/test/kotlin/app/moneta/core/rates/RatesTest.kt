/*
 * Exercises the exchange-rate layer. A RateConverter taken from a TestBook's Koin graph converts
 * money by stored rates, and the rate table it builds must give the same answers. The SOAP,
 * bank-page and market-feed parsers must throw RatesSourceException on faults, broken rows and
 * pages without usable rates. Amounts are in minor units, so 1_000 USD is ten dollars while 1_000
 * JPY is a thousand yen.
 */
package app.moneta.core.rates

import app.moneta.core.budget.TestBook
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.rates.source.RatesSourceException
import app.moneta.core.rates.source.bank.ArdshinbankParser
import app.moneta.core.rates.source.cba.CbaSoapParser
import app.moneta.core.rates.source.market.FawazParser
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RatesTest {
    private val amd = CurrencyCode("AMD")
    private val usd = CurrencyCode("USD")
    private val eur = CurrencyCode("EUR")
    private val jpy = CurrencyCode("JPY")

    /**
     * Clears the global Koin context after every test, so the next test does not meet the graph
     * left by this one.
     */
    @After fun stop() { stopKoin() }

    /** The app's RateConverter over stored rates: the rate in force on the date, cross rates through AMD, minor digits, missing rates. */
    @Test fun convertsByStoredRates() = runBlocking {
        val book = TestBook(LocalDate(2025, 3, 15))
        // USD changes rate on 1 February, so January dates use 400 and later ones 410; EUR has a
        // rate only from 1 February.
        book.rate(LocalDate(2025, 1, 1), "USD", "400")
        book.rate(LocalDate(2025, 2, 1), "USD", "410")
        book.rate(LocalDate(2025, 2, 1), "EUR", "430")
        book.rate(LocalDate(2025, 1, 1), "JPY", "2.7")
        val converter = book.koin.get<RateConverter>()
        val jan = LocalDate(2025, 1, 31)
        val feb = LocalDate(2025, 2, 10)

        fun converted(c: Conversion) = (c as Conversion.Converted).result
        // 10 USD at the January rate, then at the newer one
        assertEquals(Money(400_000, amd), converted(converter.convert(Money(1_000, usd), amd, jan)))
        // 10 February picks the 410 rate, in force since 1 February.
        assertEquals(Money(410_000, amd), converted(converter.convert(Money(1_000, usd), amd, feb)))
        // USD -> EUR through AMD: 10 × 410 / 430 = 9.53 EUR; 1000 JPY (no minor digits) × 2.7 = 2700.00 AMD
        assertEquals(Money(953, eur), converted(converter.convert(Money(1_000, usd), eur, feb)))
        assertEquals(Money(270_000, amd), converted(converter.convert(Money(1_000, jpy), amd, jan)))
        // EUR has no rate before February; GBP none at all; the same currency needs none
        assertEquals(Conversion.MissingRate(eur, jan), converter.convert(Money(1_000, usd), eur, jan))
        assertEquals(Conversion.MissingRate(CurrencyCode("GBP"), feb), converter.convert(Money(1_000, CurrencyCode("GBP")), amd, feb))
        // The same currency in and out returns the amount unchanged with an empty list, even on a
        // date with no EUR rate.
        assertEquals(Conversion.Converted(Money(5, eur), emptyList()), converter.convert(Money(5, eur), eur, jan))

        // The table over the same rates answers the same
        val table = converter.table(setOf(usd, eur), LocalDate(2025, 3, 1))
        assertEquals(Money(953, eur), converted(table.convert(Money(1_000, usd), eur, feb)))
        assertEquals(Conversion.MissingRate(eur, jan), table.convert(Money(1_000, usd), eur, jan))
        // 31 December 2024 is before the first stored USD rate, so no rate is in force.
        assertEquals(null, table.rateOn(usd, LocalDate(2024, 12, 31)))
    }

    @Test fun cbaFaultAndMalformedEnvelopesFail() {
        val fault = envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Date &lt;out of range&gt;</faultstring></soap:Fault>")
        // The fault string is unescaped before it reaches the message: &lt; and &gt; become angle
        // brackets.
        assertEquals("CBA fault: Date <out of range>", assertThrows(RatesSourceException::class.java) { CbaSoapParser.parseLatest(fault) }.message)
        // No date in a latest envelope
        val noDate = envelope("<ExchangeRatesLatestResponse><ExchangeRatesLatestResult><Rates/></ExchangeRatesLatestResult></ExchangeRatesLatestResponse>")
        assertThrows(RatesSourceException::class.java) { CbaSoapParser.parseLatest(noDate) }
        // Every row broken: the first row's error surfaces instead of an empty snapshot
        val badRows = envelope(
            "<ExchangeRatesLatestResult><CurrentDate>2025-03-14T00:00:00</CurrentDate><Rates>" +
                "<ExchangeRate><ISO>USD</ISO><Amount>x</Amount><Rate>390.5</Rate></ExchangeRate>" +
                "<ExchangeRate><ISO>EUR</ISO><Amount>1</Amount><Rate>-1</Rate></ExchangeRate></Rates></ExchangeRatesLatestResult>",
        )
        assertEquals("Malformed nominal for USD", assertThrows(RatesSourceException::class.java) { CbaSoapParser.parseLatest(badRows) }.message)
        // A latest envelope where a range answer is expected
        assertThrows(RatesSourceException::class.java) { CbaSoapParser.parseRange(noDate) }
    }

    @Test fun bankPageAndMarketFeedWithoutRatesFail() {
        // The bank parser fails both on JSON whose currency object is empty and on an HTML error
        // page.
        assertThrows(RatesSourceException::class.java) { ArdshinbankParser.parse("""{"data":{"currencies":{}}}""") }
        assertThrows(RatesSourceException::class.java) { ArdshinbankParser.parse("<html><body>Service unavailable</body></html>") }
        // The market parser fails on a non-JSON body, on a USD feed with no AMD entry, and on a
        // date not in ISO form.
        assertThrows(RatesSourceException::class.java) { FawazParser.parse("<html>", usd) }
        assertThrows(RatesSourceException::class.java) { FawazParser.parse("""{"date":"2025-03-14","usd":{"eur":0.92}}""", usd) }
        assertThrows(RatesSourceException::class.java) { FawazParser.parse("""{"date":"14.03.2025","usd":{"amd":390.5}}""", usd) }
    }

    /**
     * Wraps [body] in a SOAP 1.1 Envelope and Body with the standard envelope namespace.
     */
    private fun envelope(body: String) =
        """<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"><soap:Body>$body</soap:Body></soap:Envelope>"""
}
