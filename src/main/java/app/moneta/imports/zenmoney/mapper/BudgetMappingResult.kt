package app.moneta.imports.zenmoney.mapper

import app.moneta.imports.zenmoney.model.MappedAllocation
import app.moneta.imports.zenmoney.model.StaleAllocation

/**
 * Envelope allocations, plus the non-zero entered budgets whose key no allocation carries.
 */
internal class BudgetMappingResult(
    val allocations: List<MappedAllocation>,
    val stale: List<StaleAllocation>
)
