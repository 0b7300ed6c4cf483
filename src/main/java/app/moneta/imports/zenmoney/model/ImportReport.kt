/*
 * Gathers per-EntityKind counters, a reference allocation count, balance mismatches, warnings and
 * an optional rates result.
 */
package app.moneta.imports.zenmoney.model

import app.moneta.imports.zenmoney.rates.RatesLoadResult

data class ImportReport(
    val entities: Map<EntityKind, EntityCounters>,
    val referenceAllocations: Int,
    val balanceMismatches: List<BalanceMismatch>,
    val ratesResult: RatesLoadResult?,
    val warnings: List<ImportWarning>,
)
