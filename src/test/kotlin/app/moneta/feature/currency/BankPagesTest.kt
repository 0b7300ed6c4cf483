package app.moneta.feature.currency

import app.moneta.core.model.rate.Bank
import app.moneta.core.rates.source.RatesSourceException
import app.moneta.core.rates.source.bank.AcbaRatesSource
import app.moneta.core.rates.source.bank.BankRatesSource
import app.moneta.core.rates.source.bank.RateAmRatesSource
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The bank sources' error paths: a page that carries no rates fails the source rather than passing as an empty snapshot. */
@RunWith(RobolectricTestRunner::class)
class BankPagesTest {
    private var page = ""
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex -> page.toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { out -> out.write(it) } } }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/"
    private val client = HttpClient()

    @After fun stop() {
        client.close()
        server.stop(0)
    }

    private fun fails(source: BankRatesSource, body: String) {
        page = body
        assertThrows(RatesSourceException::class.java) { runBlocking { source.fetch(setOf(Bank.ACBA, Bank.AMERIABANK)) } }
    }

    @Test fun pagesWithoutRatesFail() {
        val rateAm = RateAmRatesSource(client, url)
        // A page with no data chunks (a challenge or error page), then chunks with no bank table
        fails(rateAm, "<html><body>Checking your browser</body></html>")
        fails(rateAm, """<script>self.__next_f.push([1,"0:{\"title\":\"Banks\"}\n"])</script>""")
        // A chunk cut off before its closing quote
        fails(rateAm, """<script>self.__next_f.push([1,"0:{\"acba-bank\":""")
        val acba = AcbaRatesSource(client, url)
        fails(acba, "<html>Maintenance</html>")
        fails(acba, """{"data":null}""")
    }
}
