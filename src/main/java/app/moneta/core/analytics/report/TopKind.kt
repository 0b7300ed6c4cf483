/*
 * Chooses between expense flows and income flows, excluding savings transfers, for top.
 */
package app.moneta.core.analytics.report

public enum class TopKind { EXPENSES, INCOMES }
