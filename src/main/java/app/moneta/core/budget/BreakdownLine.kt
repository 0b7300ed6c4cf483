/*
 * Models the rows of a budget breakdown as a closed set of nine immutable records, each exposing
 * an amount so a mixed list can be totalled without checking its kind. Account- and
 * operation-based rows also keep an original Money and an optional rate beside amount, while the
 * others name only a category and/or month.
 */
package app.moneta.core.budget

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.FixedDecimal
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.recurring.RecurringOperationId

import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * Being sealed, any exhaustive when over this type must be updated whenever a variant is added.
 */
public sealed interface BreakdownLine {

    /**
     * The only value shared by every variant, so summing these is all a caller can do without
     * matching on the kind.
     */
    public val amount: Money

    public data class OpeningBalanceLine(
        public val accountId: AccountId,
        public val asOf: LocalDate,
        public val original: Money,
        public val rate: FixedDecimal?,
        override val amount: Money,
    ) : BreakdownLine

    public data class AccountStartBalanceLine(
        public val accountId: AccountId,
        public val date: LocalDate,
        public val original: Money,
        public val rate: FixedDecimal?,
        override val amount: Money,
    ) : BreakdownLine

    public data class OperationLine(
        public val operationId: OperationId,
        public val date: LocalDate,
        public val kind: OperationKind,
        public val accountId: AccountId,
        public val categoryId: CategoryId?,
        public val original: Money,
        public val rate: FixedDecimal?,
        override val amount: Money,
    ) : BreakdownLine

    public data class ExpectedRecurringLine(
        public val recurringOperationId: RecurringOperationId,
        public val date: LocalDate,
        public val original: Money,
        public val rate: FixedDecimal?,
        override val amount: Money,
    ) : BreakdownLine

    /**
     * Data classes compare by value, so two rows with equal fields are equal and collapse into one
     * in a set.
     */
    public data class AllocationLine(
        public val categoryId: CategoryId,
        public val month: YearMonth,
        override val amount: Money,
    ) : BreakdownLine

    public data class OverspendingLine(
        public val categoryId: CategoryId,
        public val month: YearMonth,
        override val amount: Money,
    ) : BreakdownLine

    public data class CarryoverLine(
        public val categoryId: CategoryId,
        public val fromMonth: YearMonth,
        override val amount: Money,
    ) : BreakdownLine

    /**
     * Unlike CarryoverLine, this row has no category.
     */
    public data class PreviousFreeLine(
        public val fromMonth: YearMonth,
        override val amount: Money,
    ) : BreakdownLine

    public data class FutureAllocationsLine(
        public val month: YearMonth,
        override val amount: Money,
    ) : BreakdownLine
}
