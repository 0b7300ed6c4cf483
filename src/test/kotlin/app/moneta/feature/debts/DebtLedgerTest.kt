/*
 * Checks how DebtLedger folds debt operations into per-person, per-currency balances and a
 * history, and how DebtPersonMapper turns those into card texts. Every operation comes from op,
 * and the same list feeds people, history and the mapper, so all three calls work on one data set.
 * Today is fixed at 10 May, which makes the entry on the 20th a future one.
 */
package app.moneta.feature.debts

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.debt.*
import app.moneta.core.model.money.*
import app.moneta.core.model.operation.*
import app.moneta.core.model.operation.DebtDirection.GIVEN
import app.moneta.core.model.operation.DebtDirection.RECEIVED
import app.moneta.core.model.payee.*
import app.moneta.feature.accounts.meta
import app.moneta.feature.debts.logic.DebtPersonMapper
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class DebtLedgerTest {
    private val amd = AccountId(Uuid.random())
    private val usd = AccountId(Uuid.random())
    private val currencies = mapOf(amd to CurrencyCode("AMD"), usd to CurrencyCode("USD"))
    private val today = LocalDate(2024, 5, 10)
    /**
     * Raised by each op call, so each operation gets a later createdAt than the one built before
     * it. On the 1st, the USD entry is therefore newer than the AMD one.
     */
    private var seq = 0L

    private fun op(day: Int, account: AccountId, minor: Long, direction: DebtDirection, who: PayeeId) = Operation(
        OperationId(Uuid.random()), LocalDate(2024, 5, day), OperationDetails.Debt(account, minor, direction, who), null, emptySet(),
        null, null, null, meta.copy(createdAt = Instant.fromEpochMilliseconds(++seq)),
    )

    /** Per-currency balances with a sign flip, future entries kept out of the balance, settled people, and the card texts. */
    @Test fun groupsPeopleBalancesAndHistory() {
        val anna = Payee(PayeeId(Uuid.random()), "Аня", null, meta)
        val bob = Payee(PayeeId(Uuid.random()), "Боб", null, meta)
        val ops = listOf(
            op(1, amd, 10_000, GIVEN, anna.id), op(1, usd, 1_000, GIVEN, anna.id),
            op(2, amd, 15_000, RECEIVED, anna.id), op(3, usd, 1_000, RECEIVED, anna.id), op(20, amd, 3_000, GIVEN, anna.id),
            op(4, amd, 2_000, GIVEN, bob.id), op(5, amd, 2_000, RECEIVED, bob.id),
        )

        // Because today is the 10th, the GIVEN 3 000 on the 20th stays out of the balance.
        val people = DebtLedger.people(ops, currencies, listOf(anna, bob), today)
        assertEquals(listOf("Аня", "Боб"), people.map { it.name })
        val (annaPerson, bobPerson) = people
        // 100 lent, 150 taken back: the debt flips to 50 owed by me, started on the 2nd; USD nets out; the 20th is future.
        assertEquals(listOf(DebtBalance(CurrencyCode("AMD"), -5_000, LocalDate(2024, 5, 2), 5_000, 0), DebtBalance(CurrencyCode("USD"), 0, null, 0, 0)),
            annaPerson.balances)

        val annaHistory = DebtLedger.history(ops, currencies, anna.id)
        // Newest first, with the saldo kept per currency. 20th AMD: −5 000 + 3 000 = −2 000. 3rd
        // USD: 1 000 − 1 000 = 0. 2nd AMD: 10 000 − 15 000 = −5 000. The two entries of the 1st
        // come last, USD (created later) before AMD.
        assertEquals(listOf(-2_000L, 0L, -5_000L, 1_000L, 10_000L), annaHistory.map { it.saldoAfterMinor })
        val card = DebtPersonMapper.ui(annaPerson, annaHistory, emptyMap(), today)
        // Only the AMD balance gets a row; the netted USD balance is left off.
        assertEquals(listOf("Вы должны" to Money(5_000, CurrencyCode("AMD"))), card.balances.map { it.title to it.amount })
        assertEquals("Вернул", card.returnLabel)
        assertEquals(listOf("Вернул долг", "Вернули долг", "Вернули долг", "Дал в долг", "Дал в долг"), card.history.map { it.title })

        val bobCard = DebtPersonMapper.ui(bobPerson, DebtLedger.history(ops, currencies, bob.id), emptyMap(), today)
        // Bob's 2 000 given and 2 000 received net to zero, so his card is settled and offers a
        // new loan by default.
        assertEquals(true to DebtPersonMapper.KIND_GIVE, bobCard.settled to bobCard.defaultKind)
        // The note names the day of his last return, the 5th.
        assertEquals(true, bobCard.settledNote!!.startsWith("последний возврат — 5 "))
    }
}
