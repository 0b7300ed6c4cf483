package app.moneta.core.analytics.internal

import app.moneta.core.analytics.AnalyticsFlow
import app.moneta.core.analytics.AnalyticsInput
import app.moneta.core.analytics.AnalyticsWarning
import app.moneta.core.analytics.FlowType
import app.moneta.core.analytics.RecurringMark
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.PayeeId

/**
 * An operation becomes an [AnalyticsFlow] (or, when no rate to the main currency is known,
 * an [AnalyticsWarning]) for an `inBudget` account and a date <= today. A transfer produces a
 * flow only when exactly one of its accounts is in the budget.
 */
internal object FlowExtractor {

    class Extracted(val flows: List<AnalyticsFlow>, val warnings: List<AnalyticsWarning>)

    private const val MAX_DEPTH = 16

    fun extract(input: AnalyticsInput): Extracted {
        val conv = MainConverter(input.mainCurrency, input.rates)
        val accounts = input.accounts.associateBy { it.id }
        val parent = input.categories.associate { it.id to it.parentId }

        fun isBudget(id: AccountId) = accounts[id]?.inBudget == true

        /** A category's root: walks up via parentId (max MAX_DEPTH steps, cycle protection). */
        fun topOf(id: CategoryId): CategoryId {
            var cur = id
            repeat(MAX_DEPTH) {
                // Stops at the first id with no parent, either a null parentId or an id missing
                // from the list. After MAX_DEPTH steps the id reached is returned even if it is
                // not a root.
                cur = parent[cur] ?: return cur
            }
            return cur
        }
        // Income booked to an expense category counts as a refund.
        val refundCats = input.categories
            .asSequence()
            .filter { it.kind == CategoryKind.EXPENSE }
            .map { it.id }
            .toHashSet()
        val flows = ArrayList<AnalyticsFlow>()
        val warnings = ArrayList<AnalyticsWarning>()

        fun add(
            op: Operation,
            type: FlowType,
            accountId: AccountId,
            amountMinor: Long,
            categoryId: CategoryId?,
            counterAccountId: AccountId? = null,
            partyId: PayeeId? = null,
            // Shown as the flow's original amount instead of the account-currency amount.
            originalOverride: Money? = null,
            presetMinor: Long? = null,
            // Set for transfers whose out-of-budget account is not a loan.
            nonLoanTransfer: Boolean = false,
        ) {
            // getValue throws for an unknown account; every caller passes an account already found
            // in the map.
            val currency = accounts.getValue(accountId).currency
            val original = Money(amountMinor, currency)
            // Convert: presetMinor is the other leg already in the main currency, otherwise the rate at the operation date.
            val converted = if (presetMinor != null) Money(presetMinor, input.mainCurrency)
                else conv.convert(original, op.date)
            // The operation then yields no flow at all, only the warning.
            if (converted == null) {
                warnings += AnalyticsWarning.MissingRate(op.id, op.date, currency)
                return
            }
            val category = categoryId ?: CategoryId.UNCATEGORIZED
            flows += AnalyticsFlow(
                op.id,
                op.date,
                op.details.kind,
                type,
                category,
                topOf(category),
                accountId,
                counterAccountId,
                partyId,
                op.tagIds,
                op.comment,
                op.recurringOperationId,
                originalOverride ?: original,
                converted,
                nonLoanTransfer,
                if (op.recurringOperationId != null) RecurringMark.RULE else null,
            )
        }

        // Flows come out in date order, and same-day ones in creation order.
        val ordered = input.operations.sortedWith(compareBy({ it.date }, { it.meta.createdAt }))
        for (op in ordered) {
            // Future-dated operations are skipped without a warning.
            if (op.date > input.today) continue // today is included, tomorrow+ is not
            val d = op.details
            when (d) {
                is OperationDetails.Expense -> if (isBudget(d.accountId))
                    add(op, FlowType.EXPENSE, d.accountId, d.amountMinor, d.categoryId, partyId = d.payeeId, originalOverride = d.original)

                is OperationDetails.Income -> if (isBudget(d.accountId)) {
                    // A null category is never in refundCats, so it counts as income.
                    val type = if (d.categoryId in refundCats) FlowType.REFUND else FlowType.INCOME
                    add(op, type, d.accountId, d.amountMinor, d.categoryId, partyId = d.payeeId, originalOverride = d.original)
                }

                is OperationDetails.Transfer -> {
                    val from = accounts[d.fromAccountId]
                    val to = accounts[d.toAccountId]
                    val fromIn = from?.inBudget == true
                    val toIn = to?.inBudget == true
                    when {
                        // Transfers with both accounts in the budget, both outside it, or an
                        // unknown outside account add no flow.
                        fromIn && !toIn && to != null ->
                            // Money leaving the budget.
                            add(op, FlowType.EXPENSE, d.fromAccountId, d.fromAmountMinor, d.categoryId,
                                counterAccountId = d.toAccountId,
                                presetMinor = if (to.currency == input.mainCurrency) d.toAmountMinor else null,
                                nonLoanTransfer = to.type != AccountType.LOAN)
                        !fromIn && toIn && from != null ->
                            // Money entering the budget.
                            add(op, FlowType.INCOME, d.toAccountId, d.toAmountMinor, d.categoryId,
                                counterAccountId = d.fromAccountId,
                                presetMinor = if (from.currency == input.mainCurrency) d.fromAmountMinor else null,
                                nonLoanTransfer = from.type != AccountType.LOAN)
                    }
                }

                is OperationDetails.Debt -> if (isBudget(d.accountId)) {
                    // Money given out leaves the budget. Any other direction counts as money
                    // coming in.
                    val type = if (d.direction == DebtDirection.GIVEN) FlowType.EXPENSE else FlowType.INCOME
                    add(op, type, d.accountId, d.amountMinor, d.categoryId, partyId = d.counterpartyId)
                }
            }
        }
        return Extracted(flows, warnings)
    }
}
