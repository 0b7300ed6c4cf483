/*
 * Reads and writes monthly budget allocations through SQLDelight queries on MonetaDatabase, and
 * derives per-month flow totals from the operation queries. The observe methods turn queries into
 * Flows that re-emit when the queried tables change, with rows mapped to domain models on the
 * injected dispatcher. Writes run inside RecordWriter.write, whose block supplies `now`,
 * `authorId` and `logChange`. Each allocation change is an upsert keyed by category and month,
 * followed by a change-log entry.
 */
package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.moneta.core.database.BudgetAllocationQueries
import app.moneta.core.database.Budget_allocation
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.toDbMonth
import app.moneta.core.database.internal.toUuid
import app.moneta.core.database.internal.toYearMonth
import app.moneta.core.model.budget.AllocationChange
import app.moneta.core.model.budget.BudgetAllocation
import app.moneta.core.model.budget.BudgetFlow
import app.moneta.core.model.budget.FlowDirection
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.IdGenerator
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.repository.BudgetRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.YearMonth

internal class SqlBudgetRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val idGenerator: IdGenerator,
    private val dispatcher: CoroutineDispatcher,
) : BudgetRepository {

    /**
     * The getter reads database.budgetAllocationQueries again on every access instead of caching
     * it.
     */
    private val allocations: BudgetAllocationQueries get() = database.budgetAllocationQueries

    override fun observeAllocations(from: YearMonth, to: YearMonth): Flow<List<BudgetAllocation>> =
        allocations.selectRange(from.toDbMonth(), to.toDbMonth())
            .asFlow()
            .mapToList(dispatcher)
            .map { rows -> rows.map { it.toDomain() } }

    /**
     * Each row is one aggregated sum per month, kind, direction, optional category and currency. A
     * null sum becomes zero minor units, and kind or direction names go through valueOf, which
     * throws IllegalArgumentException for a name that is not an enum constant.
     */
    override fun observeBudgetFlows(): Flow<List<BudgetFlow>> =
        database.operationQueries.budgetFlows { month, kind, direction, categoryId, currency, sum ->
            BudgetFlow(
                month = month.toYearMonth(),
                kind = OperationKind.valueOf(kind),
                direction = FlowDirection.valueOf(direction),
                categoryId = categoryId?.let { CategoryId(it.toUuid()) },
                amount = Money(amountMinor = sum ?: 0L, currency = CurrencyCode(currency)),
            )
        }.asFlow().mapToList(dispatcher).map { rows ->
            // Stable order: month, kind, direction, category (uncategorized first), currency
            rows.sortedWith(
                compareBy<BudgetFlow>({ it.month }, { it.kind.ordinal }, { it.direction.ordinal })
                    .thenBy { it.categoryId?.value?.toString() ?: "" }
                    .thenBy { it.amount.currency.value },
            )
        }

    /**
     * executeAsOneOrNull returns null when nothing matches and throws if more than one row matches
     * the source name and id.
     */
    override suspend fun findAllocationByExternalRef(ref: ExternalRef): BudgetAllocation? =
        withContext(dispatcher) {
            allocations.selectByExternal(ref.source.name, ref.id)
                .executeAsOneOrNull()
                ?.toDomain()
        }

    /**
     * Every change goes through one writer.write call, so an empty list writes nothing.
     */
    override suspend fun setAllocations(changes: List<AllocationChange>) {
        writer.write {
            for (change in changes) {
                val categoryId = change.categoryId.value.toString()
                val month = change.month.toDbMonth()
                // This lookup decides between update and insert. If a list holds two changes for
                // the same category and month, the first inserts a row, the second finds it and
                // updates it, and the last amount wins.
                val existing = allocations.selectByCategoryAndMonth(categoryId, month).executeAsOneOrNull()
                if (existing != null) {
                    // Amount, currency and both external-ref columns are overwritten, so a change
                    // without an externalRef sets those ref columns to null.
                    allocations.updateAmount(
                        change.amount.amountMinor,
                        change.amount.currency.value,
                        change.externalRef?.source?.name,
                        change.externalRef?.id,
                        now,
                        existing.id,
                    )
                    logChange(EntityType.BUDGET_ALLOCATION, existing.id, ChangeType.UPDATE)
                } else {
                    // Only the insert path calls requireCategory; an update relies on the category
                    // of the row it found.
                    this.database.requireCategory(categoryId)
                    // The new row gets its id from idGenerator, `now` for both timestamp columns,
                    // null for the following column and authorId last.
                    val id = idGenerator.newId().toString()
                    allocations.insert(
                        Budget_allocation(
                            id,
                            categoryId,
                            month,
                            change.amount.amountMinor,
                            change.amount.currency.value,
                            change.externalRef?.source?.name,
                            change.externalRef?.id,
                            now,
                            now,
                            null,
                            authorId,
                        ),
                    )
                    // The new row is logged as CREATE under its generated id, where the update
                    // branch logs UPDATE under existing.id.
                    logChange(EntityType.BUDGET_ALLOCATION, id, ChangeType.CREATE)
                }
            }
        }
    }
}
