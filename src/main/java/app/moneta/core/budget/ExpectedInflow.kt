package app.moneta.core.budget

import app.moneta.core.model.operation.Operation

/**
 * One planned arrival: where it will come from and the line it will become.
 *
 * @property due `true` when a recurring occurrence's date is already before today. Inflows from operations are never due.
 */
data class ExpectedInflow(
    val source: InflowSource,
    val line: BreakdownLine,
    val due: Boolean = false,
) {
    /**
     * Shorthand for an operation-sourced inflow; due stays false.
     */
    constructor(operation: Operation, line: BreakdownLine.OperationLine) : this(InflowSource.FromOperation(operation), line)
    /**
     * Null for inflows from recurring occurrences.
     */
    val operation: Operation? get() = (source as? InflowSource.FromOperation)?.operation
}
