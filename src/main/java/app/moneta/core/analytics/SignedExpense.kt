/*
 * Gives a flow's contribution to expense totals: expenses positive, refunds negative, income zero.
 */
@file:JvmName("AnalyticsFlowKt")

package app.moneta.core.analytics

fun AnalyticsFlow.signedExpense(): Long =
    when (type) {
        FlowType.EXPENSE -> amount.amountMinor
        FlowType.REFUND -> -amount.amountMinor
        FlowType.INCOME -> 0L
    }
