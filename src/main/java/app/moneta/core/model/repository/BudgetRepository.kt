package app.moneta.core.model.repository

import app.moneta.core.model.budget.AllocationChange
import app.moneta.core.model.budget.BudgetAllocation
import app.moneta.core.model.budget.BudgetFlow
import app.moneta.core.model.common.ExternalRef
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.YearMonth

/**
 * Flows and allocations are separate. Allocations are keyed by month, and [setAllocations] applies
 * a whole list of changes in one call.
 */
interface BudgetRepository {
    /** Live budget flows. */
    fun observeBudgetFlows(): Flow<List<BudgetFlow>>

    /** Allocations in the [from]..[to] months (inclusive). */
    fun observeAllocations(from: YearMonth, to: YearMonth): Flow<List<BudgetAllocation>>

    /** Batched upserts. */
    suspend fun setAllocations(changes: List<AllocationChange>)

    /** Stable-identity lookup by external reference. */
    suspend fun findAllocationByExternalRef(ref: ExternalRef): BudgetAllocation?
}
