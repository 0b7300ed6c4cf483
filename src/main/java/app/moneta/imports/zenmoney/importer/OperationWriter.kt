/*
 * Imports ZenMoney operations into the local repository. New operations are buffered and inserted
 * in batches, and existing ones are reconciled by last-writer-wins on timestamps. Deletions are
 * applied only after every upsert item has been handled. write drives the whole pass: it looks up
 * each item by its ZenMoney external ref and sends it to creation, to the deleted-here report, or
 * to syncExisting. Every outcome goes to the shared ReportBuilder, and recurringLinkNotUpdated
 * keeps adding up across calls because nothing resets it.
 */
package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.common.DomainException
import app.moneta.core.model.common.ExternalRef
import app.moneta.core.model.common.ExternalSource
import app.moneta.core.model.operation.NewOperation
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.repository.OperationRepository
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.MappedDeletedOperation
import app.moneta.imports.zenmoney.model.MappedOperation
import app.moneta.imports.zenmoney.model.SkipReason

/** Batched + LWW import of operations; counts existing operations whose plan link the sync didn't update. */
internal class OperationWriter(
    private val operations: OperationRepository,
    private val resolver: ReferenceResolver,
    private val report: ReportBuilder,
    private val batchSize: Int = DEFAULT_BATCH_SIZE,
) {
    /** Existing operations whose plan link differs from ZenMoney's; the link itself is not updated. */
    var recurringLinkNotUpdated = 0
        private set

    suspend fun write(
        items: List<MappedOperation>,
        deleted: List<MappedDeletedOperation>,
        onProgress: (processed: Int, total: Int) -> Unit,
    ) {
        val total = items.size
        var processed = 0
        // -1 means no progress has been reported yet, so it never equals a real total, including
        // zero.
        var lastReported = -1
        val buffer = mutableListOf<NewOperation>()
        val seen = HashSet<String>() // dedupe per upsert key (zenId) within this sync
        for (item in items) {
            processed++
            if (!seen.add(item.zenId)) continue
            val ref = ExternalRef(ExternalSource.ZENMONEY, item.zenId)
            val existing = operations.findByExternalRef(ref)
            when {
                existing == null -> {
                    prepareNew(item, ref)?.let(buffer::add)
                    if (buffer.size >= batchSize) lastReported = flush(buffer, lastReported, processed, total, onProgress)
                }
                // An operation that was soft-deleted locally is not revived or updated; it is only
                // reported.
                existing.meta.deletedAt != null -> report.deletedHere(EntityKind.OPERATION)
                else -> syncExisting(existing, item)
            }
        }
        // Flushes the remainder that is smaller than batchSize.
        lastReported = flush(buffer, lastReported, processed, total, onProgress)
        // With 1000 new items and a batch size of 500, the flushes already report 500 and then
        // 1000, so no extra call is made. If the tail items were existing operations, or items is
        // empty, this sends the final callback, for example (0, 0).
        if (lastReported != total) onProgress(total, total)
        deleted.forEach { deleteIfNeeded(it) }
    }

    private suspend fun flush(
        buffer: MutableList<NewOperation>,
        lastReported: Int,
        processed: Int,
        total: Int,
        onProgress: (processed: Int, total: Int) -> Unit,
    ): Int {
        if (buffer.isEmpty()) return lastReported
        // A copy is passed so that clearing the buffer does not empty the list handed to the
        // repository.
        createBatch(buffer.toList())
        buffer.clear()
        onProgress(processed, total)
        return processed
    }

    /** Batch insert; on rejection retry one-by-one so a bad record doesn't lose the batch. */
    private suspend fun createBatch(items: List<NewOperation>) {
        try {
            operations.createAll(items)
            report.created(EntityKind.OPERATION, items.size)
        } catch (e: DomainException) {
            // One item at a time, so a batch of 500 with one rejected record reports 499 created
            // and 1 skipped.
            items.forEach { single ->
                try {
                    operations.createAll(listOf(single))
                    report.created(EntityKind.OPERATION)
                } catch (rejected: DomainException) {
                    report.skipped(EntityKind.OPERATION, SkipReason.RECORD_REJECTED)
                }
            }
        }
    }

    private suspend fun prepareNew(item: MappedOperation, ref: ExternalRef): NewOperation? =
        when (val resolution = resolver.resolveDetails(item.details)) {
            is DetailsResolution.Skipped -> {
            report.skipped(EntityKind.OPERATION, resolution.reason)
            null
        }
            is DetailsResolution.Resolved -> {
            // The operation is still built and returned; this only records the locally deleted
            // category in the report.
            if (resolution.categoryDeletedLocally) {
                report.skipped(EntityKind.OPERATION, SkipReason.CATEGORY_DELETED_LOCALLY)
            }
            NewOperation(
                input = toInput(item, resolution),
                externalRef = ref,
                originalPayee = item.originalPayee,
                recurringOperationId = resolver.recurringId(item.recurringZenId),
                createdAt = item.zenCreated,
            )
        }
        }

    private suspend fun syncExisting(existing: Operation, item: MappedOperation) {
        // The existing details are passed to the resolver as well, unlike prepareNew.
        val resolution = when (val r = resolver.resolveDetails(item.details, existing.details)) {
            is DetailsResolution.Skipped -> {
            report.skipped(EntityKind.OPERATION, r.reason)
            return
        }
            is DetailsResolution.Resolved -> r
        }
        if (resolution.categoryDeletedLocally) {
            report.skipped(EntityKind.OPERATION, SkipReason.CATEGORY_DELETED_LOCALLY)
        }
        // Count an existing operation whose plan link differs from ZenMoney's; the update keeps the old link.
        val newLink = resolver.recurringId(item.recurringZenId)
        // The link is only counted here and never put into the update input, because toInput
        // carries no recurring id.
        if (newLink != existing.recurringOperationId) recurringLinkNotUpdated++
        val input = toInput(item, resolution)
        // Only these four fields are compared, so a difference in payee, link or timestamps alone
        // still counts as equal content.
        val contentEqual = existing.date == input.date &&
            existing.details == input.details &&
            existing.comment == input.comment &&
            existing.tagIds == input.tagIds
        val decision = when {
            // Our import has the conversion origin but the existing row doesn't → backfill the
            // source amount on an unchanged body.
            !contentEqual && isOriginalBackfill(existing, input) -> LwwDecision.UPDATE
            else -> lwwDecision(existing.meta.updatedAt, item.zenChanged, contentEqual)
        }
        when (decision) {
            LwwDecision.UNCHANGED -> report.unchanged(EntityKind.OPERATION)
            LwwDecision.LOCAL_EDIT_NEWER -> report.skipped(EntityKind.OPERATION, SkipReason.LOCAL_EDIT_NEWER)
            LwwDecision.UPDATE -> try {
                operations.update(existing.id, input)
                report.updated(EntityKind.OPERATION)
            } catch (e: DomainException) {
                report.skipped(EntityKind.OPERATION, SkipReason.RECORD_REJECTED)
            }
        }
    }

    /** A re-imported operation that is unchanged apart from the conversion origin the existing row
     * lacks, so the origin gets backfilled. */
    private fun isOriginalBackfill(existing: Operation, input: OperationInput): Boolean {
        val existingDetails = existing.details
        val inputDetails = input.details
        // Strips original from the input so the rest of the details can be compared with the
        // stored ones. Any other kind of details, or a row that already has an original, is not a
        // backfill.
        val asLoaded = when {
            existingDetails is OperationDetails.Expense && existingDetails.original == null &&
                inputDetails is OperationDetails.Expense && inputDetails.original != null ->
                inputDetails.copy(original = null)
            existingDetails is OperationDetails.Income && existingDetails.original == null &&
                inputDetails is OperationDetails.Income && inputDetails.original != null ->
                inputDetails.copy(original = null)
            else -> return false
        }
        return existing.date == input.date && existingDetails == asLoaded &&
            existing.comment == input.comment && existing.tagIds == input.tagIds
    }

    private suspend fun deleteIfNeeded(item: MappedDeletedOperation) {
        val existing = operations.findByExternalRef(ExternalRef(ExternalSource.ZENMONEY, item.zenId))
        when {
            existing == null -> report.skipped(EntityKind.OPERATION, SkipReason.ZEN_DELETED)
            existing.meta.deletedAt != null -> report.unchanged(EntityKind.OPERATION)
            // Strictly newer only: if the ZenMoney change time equals the local updatedAt, the
            // local row is kept and counted as LOCAL_EDIT_NEWER.
            item.zenChanged > existing.meta.updatedAt -> {
                // A successful delete is counted as an update in the report.
                operations.delete(existing.id)
                report.updated(EntityKind.OPERATION)
            }
            else -> report.skipped(EntityKind.OPERATION, SkipReason.LOCAL_EDIT_NEWER)
        }
    }

    /**
     * Builds the input shared by inserts and updates, turning ZenMoney label ids into local tag
     * ids through the resolver.
     */
    private fun toInput(item: MappedOperation, resolved: DetailsResolution.Resolved) = OperationInput(
        date = item.date,
        details = resolved.details,
        comment = item.comment,
        tagIds = resolver.labelIds(item.labelZenIds),
    )

    private companion object {
        // Default number of new operations inserted per batch.
        const val DEFAULT_BATCH_SIZE = 500
    }
}
