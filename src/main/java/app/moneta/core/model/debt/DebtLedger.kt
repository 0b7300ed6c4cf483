package app.moneta.core.model.debt

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import kotlinx.datetime.LocalDate

/**
 * Aggregation of personal debt: replays the debt operations ([OperationDetails.Debt]),
 * per counterparty and per currency (the currency of the operation's account), into
 * per-person balances and a per-person history. A pure function: "today" is passed in.
 *
 * Sign rule: "+" = the counterparty owes me, "−" = I owe them.
 *  - GIVEN → `+amount`;
 *  - TAKEN → `-amount`.
 *
 * Operations whose account has no known currency are skipped. Future operations are
 * not counted in the balance, but they are part of the history.
 */
object DebtLedger {

    /** Chronological order: by date, then by creation time, then by id. */
    private val chronological = compareBy<Operation>(
        { it.date },
        { it.meta.createdAt },
        { it.id.toString() },
    )

    /**
     * Debt balances of all people, per currency. People with a zero current
     * balance are returned as settled, not filtered out.
     *
     * @param operations all operations (debt entries are filtered out here).
     * @param accountCurrencies `AccountId` → currency; an operation of an account
     *  missing from this map is skipped.
     * @param payees payee directory, for resolving the counterparty's name; counterparties
     *  missing from it are skipped.
     * @param today the reference date; operations after it are excluded from the balance.
     */
    fun people(
        operations: List<Operation>,
        accountCurrencies: Map<AccountId, CurrencyCode>,
        payees: List<Payee>,
        today: LocalDate,
    ): List<DebtPerson> {
        val nameById = payees.associate { it.id to it.name }
        val debts = debts(operations, accountCurrencies).groupBy { it.second.counterpartyId }

        return debts.mapNotNull { (payeeId, entries) ->
            val name = nameById[payeeId] ?: return@mapNotNull null
            // The balance replay depends on chronological order, so entries are sorted before
            // grouping by currency.
            val sorted = entries.sortedWith(compareBy(chronological) { it.first })
            // Each currency is replayed on its own, counting only operations up to today. A person
            // with only future operations still gets a zero balance and shows as settled.
            val balances = sorted.groupBy { it.third }.map { (currency, list) ->
                balance(currency, list.filter { it.first.date <= today }.map { it.first.date to it.second })
            }.sortedBy { it.currency.value }
            DebtPerson(
                payeeId = payeeId,
                name = name,
                balances = balances,
                lastDate = sorted.maxOf { it.first.date },
            )
        }.sortedWith(compareByDescending<DebtPerson> { it.lastDate }.thenBy { it.name })
    }

    /**
     * Debt history of one person: all debt operations, newest first.
     * Future operations are also shown in the history (only the balance does not count them).
     * Each row carries the running sum per currency, accumulated from the oldest operation.
     */
    fun history(
        operations: List<Operation>,
        accountCurrencies: Map<AccountId, CurrencyCode>,
        payeeId: PayeeId,
    ): List<DebtHistoryRow> {
        val running = mutableMapOf<CurrencyCode, Long>()
        val entries = debts(operations, accountCurrencies)
            .filter { it.second.counterpartyId == payeeId }
            .sortedWith(compareBy(chronological) { it.first })

        val inChronologicalOrder = entries.map { (op, debt, currency) ->
            val signed = signed(debt)
            // Sums are kept per currency and never mixed. Example: +100 USD then −40 EUR gives 100
            // USD and −40 EUR.
            running[currency] = (running[currency] ?: 0L) + signed
            DebtHistoryRow(
                operationId = op.id,
                date = op.date,
                accountId = debt.accountId,
                direction = debt.direction,
                amountMinor = debt.amountMinor,
                currency = currency,
                saldoAfterMinor = running[currency]!!,
                comment = op.comment,
            )
        }
        // Newest first.
        return inChronologicalOrder.reversed()
    }

    /** Debt operations whose account has a known currency, as (operation, details, currency). */
    private fun debts(
        operations: List<Operation>,
        accountCurrencies: Map<AccountId, CurrencyCode>,
    ): List<Triple<Operation, OperationDetails.Debt, CurrencyCode>> = operations
        .mapNotNull { op ->
            val d = op.details as? OperationDetails.Debt ?: return@mapNotNull null
            // An operation whose account has no known currency is left out of both the balances
            // and the history.
            val currency = accountCurrencies[d.accountId] ?: return@mapNotNull null
            Triple(op, d, currency)
        }

    /** Signed effect of a debt operation: GIVEN → `+amount`, TAKEN → `-amount`. */
    private fun signed(debt: OperationDetails.Debt): Long =
        if (debt.direction == DebtDirection.GIVEN) debt.amountMinor else -debt.amountMinor

    /**
     * Replays one person's debt operations in one currency, in chronological order, into
     * a balance. [counted] holds "operation date → operation" pairs; future operations are
     * already cut off by the caller.
     *
     * Given and taken amounts are accumulated since the start of the current cycle.
     * A saldo of exactly zero closes the cycle and resets them. A sign flip without
     * hitting zero starts a new debt from the remainder, dated by that operation.
     * The balance gets the amount in the saldo's direction first, then the opposite one.
     */
    private fun balance(currency: CurrencyCode, counted: List<Pair<LocalDate, OperationDetails.Debt>>): DebtBalance {
        var sum = 0L
        var given = 0L
        var taken = 0L
        // Null while no cycle is open, so the next operation dates the new cycle.
        var since: LocalDate? = null
        counted.forEach { (date, debt) ->
            // The cycle starts at its first operation.
            if (since == null) since = date
            if (debt.direction == DebtDirection.GIVEN) given += debt.amountMinor else taken += debt.amountMinor
            // The saldo before this operation is kept to detect a sign flip; a cycle that starts
            // from zero is not a flip.
            val previous = sum
            sum += signed(debt)
            when {
                // Full repayment: the cycle is closed, totals and start date are reset.
                sum == 0L -> { given = 0L; taken = 0L; since = null }
                // Sign flip without hitting zero: a new debt starting from this operation with the remainder.
                previous != 0L && (previous > 0L) != (sum > 0L) -> {
                    // The remainder becomes the whole new debt and the opposite total starts at
                    // zero. Example: given 100, then taken 150 flips 100 to −50, leaving taken 50
                    // and given 0.
                    given = if (sum > 0L) sum else 0L
                    taken = if (sum < 0L) -sum else 0L
                    since = date
                }
                else -> Unit
            }
        }
        return when {
            sum > 0L -> DebtBalance(currency, sum, since, given, taken)
            sum < 0L -> DebtBalance(currency, sum, since, taken, given)
            else -> DebtBalance(currency, 0L, null, 0L, 0L)
        }
    }
}
