/*
 * Selects an AnalyticsBook's flows by a filter and totals them in one step. All criteria are
 * applied in a single pass, the matches are reversed, and their minor amounts are summed with
 * refunds negated.
 */
@file:JvmName("AnalyticsFlowFilterKt")

package app.moneta.core.analytics

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money

fun AnalyticsBook.flows(filter: AnalyticsFlowFilter): FlowSelection {
    // Savings transfers are dropped only for an explicit INCOME filter, since income is already
    // absent without a type filter; asReversed gives a reversed view rather than a copy.
    val matches = flows
        .filter { flow ->
            flow.date in filter.period.from..filter.period.to &&
                (filter.date == null || flow.date == filter.date) &&
                // Without a type filter, income is left out
                (if (filter.type == null) flow.type != FlowType.INCOME else flow.type == filter.type) &&
                (filter.type != FlowType.INCOME || !flow.isSavingsTransfer) &&
                (filter.categoryId == null || categoryMatches(flow, filter.categoryId, filter.includeSubcategories)) &&
                (filter.tagId == null || filter.tagId in flow.tagIds) &&
                (filter.accountId == null || flow.accountId == filter.accountId) &&
                (filter.payeeId == null || flow.payeeId == filter.payeeId)
        }
        .asReversed()
    // Example: an expense of 1500 and a refund of 300 total 1200. Income appears only under an
    // INCOME filter, and a REFUND-only selection totals negative.
    val totalMinor = matches.sumOf { flow ->
        when (flow.type) {
            FlowType.EXPENSE -> flow.amount.amountMinor
            FlowType.REFUND -> -flow.amount.amountMinor
            FlowType.INCOME -> flow.amount.amountMinor
        }
    }
    // Minor units are summed raw and labelled with mainCurrency, with no conversion here.
    return FlowSelection(
        flows = matches,
        total = Money(totalMinor, mainCurrency),
        count = matches.size,
    )
}

/**
 * With subcategories, containment is decided by isWithin; otherwise the ids must be equal.
 */
private fun AnalyticsBook.categoryMatches(
    flow: AnalyticsFlow,
    id: CategoryId,
    includeSubcategories: Boolean,
): Boolean = if (includeSubcategories) isWithin(flow.categoryId, id) else flow.categoryId == id
