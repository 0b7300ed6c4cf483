package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.budget.AllocationChange
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.ExternalSource
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.repository.BudgetRepository
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.MappedAllocation
import app.moneta.imports.zenmoney.model.SkipReason
import app.moneta.imports.zenmoney.model.StaleAllocation
import kotlinx.coroutines.flow.first
import kotlinx.datetime.YearMonth
import kotlin.time.Instant

/** writes imported budget allocations per month through [BudgetRepository].
 * a local allocation for the same (category, month) that isn't under this import's ref
 * is kept and reported as "user value kept". */
internal class AllocationWriter(
    private val budget: BudgetRepository,
    private val resolver: ReferenceResolver,
    private val report: ReportBuilder,
) {
    /**
     * writes [items] and clears [stale] allocations (zeroed, never deleted). returns how many
     * allocations strictly before [startMonth] without a zero-skip reason were written or
     * already up to date.
     *
     * start-month amounts are reduced by the lead-in spend ([amountFor]).
     */
    suspend fun write(
        items: List<MappedAllocation>,
        stale: List<StaleAllocation>,
        startMonth: YearMonth,
        mainCurrency: CurrencyCode?,
    ): Int {
        /** a change bound for the batched [BudgetRepository.setAllocations] call. */
        class Pending(
            val change: AllocationChange,
            val created: Boolean,
            val reference: Boolean,
        )

        // stale rows are cleared before the empty check, so they are zeroed even when this import
        // brings no items.
        clearStale(stale)
        if (items.isEmpty()) return 0
        // resolve the category of each item; rows with a zero-skip reason are skipped
        // with that reason when they can't be written
        val eligible = items.mapNotNull { item ->
            val category = resolver.categoryRef(item.categoryZenId)
            when {
                // zero-skip rows are tested first, so an unwritable zeroing row is reported under
                // its own reason rather than as a currency or category skip.
                item.zeroSkipReason != null && (category == null || category.deletedLocally ||
                    mainCurrency != null && item.amount.currency != mainCurrency) -> {
                    report.skipped(EntityKind.ALLOCATION, item.zeroSkipReason)
                    null
                }
                mainCurrency != null && item.amount.currency != mainCurrency -> {
                    report.skipped(EntityKind.ALLOCATION, SkipReason.BUDGET_CURRENCY_DIFFERS)
                    null
                }
                category == null -> {
                    report.skipped(EntityKind.ALLOCATION, SkipReason.BUDGET_NO_CATEGORY)
                    null
                }
                category.deletedLocally -> {
                    report.skipped(EntityKind.ALLOCATION, SkipReason.CATEGORY_DELETED_LOCALLY)
                    null
                }
                else -> item to category.id
            }
        }
        if (eligible.isEmpty()) return 0
        // existing allocations in the imported month range, keyed by (category, month)
        val lo = eligible.minOf { (item, _) -> item.month }
        val hi = eligible.maxOf { (item, _) -> item.month }
        // first() reads one snapshot of the range; writes made later in this call are not seen
        // through it.
        val existing = budget.observeAllocations(lo, hi).first()
            .associateBy { it.categoryId to it.month }
        // collect the changes first and write them as one batch; [saveChanges] falls back
        // to single writes when the batch is rejected
        val pendings = mutableListOf<Pending>()
        var referenced = 0
        eligible.forEach { (item, categoryId) ->
            val ref = ExternalRef(ExternalSource.ZENMONEY, item.externalId)
            val amount = amountFor(item, startMonth)
            val change = AllocationChange(categoryId = categoryId, month = item.month, amount = amount, externalRef = ref)
            // only months before the start month count toward the returned total, and zeroing rows
            // never count.
            val counted = item.month < startMonth && item.zeroSkipReason == null
            val found = budget.findAllocationByExternalRef(ref)
            when {
                // a zeroing row with no live local allocation has nothing to clear
                item.zeroSkipReason != null && (found == null || found.meta.deletedAt != null) ->
                    report.skipped(EntityKind.ALLOCATION, item.zeroSkipReason)
                // a locally deleted allocation is not brought back by the import.
                found != null && found.meta.deletedAt != null ->
                    report.deletedHere(EntityKind.ALLOCATION)
                // the local row still holds the unshifted amount: apply the shifted one
                // regardless of timestamps
                found != null && found.amount != amount && found.amount == item.unshiftedAmount ->
                    pendings += Pending(change, created = false, reference = counted)
                found != null -> {
                    val decision = lwwDecision(
                        lastWriteAt = found.meta.updatedAt,
                        zenChangedAt = changedFor(item, startMonth),
                        sourceEqualsLocal = found.amount == amount,
                    )
                    when (decision) {
                        LwwDecision.UNCHANGED -> {
                            report.unchanged(EntityKind.ALLOCATION)
                            // the local value already covers this month, so it counts as up to
                            // date without being written.
                            if (counted) referenced++
                        }
                        LwwDecision.LOCAL_EDIT_NEWER -> {
                            report.skipped(EntityKind.ALLOCATION, SkipReason.LOCAL_EDIT_NEWER)
                            // the newer local edit wins, and the month still counts.
                            if (counted) referenced++
                        }
                        LwwDecision.UPDATE -> pendings += Pending(change, created = false, reference = counted)
                    }
                }
                // no local allocation under this ref: keep a user's own budget for the same slot
                else ->
                    if ((categoryId to item.month) in existing) {
                        report.skipped(EntityKind.ALLOCATION, SkipReason.BUDGET_USER_VALUE_KEPT)
                    } else {
                        pendings += Pending(change, created = true, reference = counted)
                    }
            }
        }
        // only changes that reached the repository are reported and counted; rejected ones were
        // already reported as RECORD_REJECTED.
        val written = saveChanges(pendings.map { it.change }).toSet()
        for (pending in pendings) {
            if (pending.change in written) {
                if (pending.created) report.created(EntityKind.ALLOCATION) else report.updated(EntityKind.ALLOCATION)
                if (pending.reference) referenced++
            }
        }
        return referenced
    }

    /** start-month budgets shrink by the lead-in spend, never below zero. */
    private fun amountFor(item: MappedAllocation, startMonth: YearMonth): Money =
        if (item.month == startMonth && item.zeroSkipReason == null && item.amount.amountMinor > 0) {
            // e.g. a budget of 10000 minor units with 2500 of lead-in spend becomes 7500; with
            // 12000 of lead-in spend it becomes 0.
            Money(
                amountMinor = (item.amount.amountMinor - item.leadInSpendMinor).coerceAtLeast(0),
                currency = item.amount.currency,
            )
        } else {
            item.amount
        }

    /** LWW timestamp for an allocation: in the start month a later lead-in change counts
     * as the allocation's change. */
    private fun changedFor(item: MappedAllocation, startMonth: YearMonth): Instant {
        val leadInChanged = item.leadInChanged
        return if (item.month == startMonth && leadInChanged != null) {
            // e.g. a category change in one month and a lead-in change in a later month give the
            // later instant.
            maxOf(item.zenChanged, leadInChanged)
        } else {
            item.zenChanged
        }
    }

    /** zeroes stale allocations whose local amount is still the imported one. */
    private suspend fun clearStale(stale: List<StaleAllocation>) {
        val cleared = stale.mapNotNull { item ->
            val ref = ExternalRef(ExternalSource.ZENMONEY, item.externalId)
            val found = budget.findAllocationByExternalRef(ref)
            // an allocation the user has edited since the import no longer matches the imported
            // amount and is left as it is.
            if (found == null || found.meta.deletedAt != null || found.amount != item.amount) return@mapNotNull null
            AllocationChange(
                categoryId = found.categoryId,
                month = found.month,
                amount = Money(amountMinor = 0, currency = found.amount.currency),
                externalRef = ref,
            )
        }
        // each cleared allocation is reported as an update, since it is zeroed and not deleted.
        saveChanges(cleared).forEach { _ -> report.updated(EntityKind.ALLOCATION) }
    }

    /** writes [changes] as one batch; if the batch is rejected, writes each change on its
     * own and reports the rejected ones as RECORD_REJECTED. returns the written changes. */
    private suspend fun saveChanges(changes: List<AllocationChange>): List<AllocationChange> {
        if (changes.isEmpty()) return emptyList()
        return try {
            budget.setAllocations(changes)
            changes
        } catch (e: DomainException) {
            // retrying one by one lets a single bad change fail alone instead of dropping the
            // whole batch.
            changes.mapNotNull { change ->
                try {
                    budget.setAllocations(listOf(change))
                    change
                } catch (e: DomainException) {
                    report.skipped(EntityKind.ALLOCATION, SkipReason.RECORD_REJECTED)
                    null
                }
            }
        }
    }
}
