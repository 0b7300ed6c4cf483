package app.moneta.sync.client.engine

import app.cash.sqldelight.db.SqlDriver
import app.moneta.core.database.SyncQueries
import app.moneta.sync.client.codec.Codecs
import app.moneta.sync.client.codec.EntityCodec
import app.moneta.sync.client.codec.Fields
import app.moneta.sync.client.codec.LocalRecord
import app.moneta.sync.client.codec.RowMeta
import app.moneta.sync.client.codec.deleted
import app.moneta.sync.client.store.SyncStore
import app.moneta.sync.protocol.Hlc
import app.moneta.sync.protocol.entity.EntitySchemas
import app.moneta.sync.protocol.merge.EntityType
import app.moneta.sync.protocol.merge.FieldValue
import app.moneta.sync.protocol.merge.RecordMerge
import app.moneta.sync.protocol.merge.SyncRecord
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * Moves data between SQLDelight (what the app reads) and the private sync store (outbox, shadow
 * and inbox).
 *
 * - [capture] turns unsynced local row changes into stamped outbox records.
 * - [applyInbox] merges inbox records into SQLDelight, one savepoint per record, and removes each
 *   inbox record only after its SQL write succeeded.
 * - [pushBatch] builds the records to send, and [acknowledge] advances the shadow or keeps
 *   rejected entries in the outbox.
 */
class Replica(
    private val q: SyncQueries,
    /** The SQLDelight driver, for savepoints — see [applyInbox]. */
    private val driver: SqlDriver,
    private val store: SyncStore,
    private val hlc: Stamps,
    /** Id generator passed to codec writes. */
    private val newId: () -> String,
) {
    /**
     * Converts pending local row changes into outbox repair records. [applyInbox] calls this
     * before applying remote records.
     */
    fun capture() {
        for (c in q.selectUnsyncedChanges().executeAsList()) {
            val codec = Codecs.ofName(c.entity_type)
            if (codec == null) {
                // An entity type with no codec is marked synced so it is not selected again on
                // every pass.
                q.markEntityChangesSynced(c.entity_type, c.entity_id, c.seq)
                continue
            }
            try {
                val protocolId = codec.protocolId(q, c.entity_id)
                // With no protocol id or no row, nothing is stamped, yet the change is still
                // marked synced.
                val current = protocolId?.let { codec.read(q, it) }
                if (current != null) {
                    stampDiff(current, c.changed_at)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Leave the change unsynced so a later pass retries it.
                continue
            }
            q.markEntityChangesSynced(c.entity_type, c.entity_id, c.seq)
        }
    }

    private fun stampDiff(local: LocalRecord, changedAt: Long) {
        val shadow = store.shadow(local.type, local.id).orEmpty()
        val pending = store.outbox(local.type, local.id)
        // Outbox values override shadow values, so the comparison is against what the record will
        // hold once the pending push lands.
        val converged = (shadow.mapValues { it.value.v } +
            pending?.fields.orEmpty().mapValues { it.value.v })
        // A field missing from both shadow and outbox gives a Kotlin null here, which never equals
        // a JsonElement (not even JsonNull), so it always counts as changed.
        val diff = local.fields.filter { (key, value) -> converged[key] != value }
        if (diff.isEmpty()) return
        val stamp = hlc.stampAt(changedAt)
        store.setOutbox(
            local.type,
            local.id,
            pending?.fields.orEmpty() + diff.mapValues { FieldValue(it.value, stamp) },
        )
    }

    /**
     * Clears the sync store and stages every local row as an outbox record. Stamps come from the
     * row's `updatedAt` on [node]; afterwards all recorded changes are marked synced.
     */
    fun stageEverything(node: String) {
        // Start from an empty sync store.
        store.clearAll()
        for (codec in Codecs.all) {
            for (r in codec.readAll(q)) {
                // The wall time is clamped to 0..MAX_WALL, with counter 0.
                val stamp = Hlc(r.updatedAt.coerceIn(0, MAX_WALL), 0, node)
                // Each staged stamp is fed to the clock, as apply does for remote stamps.
                hlc.receive(stamp)
                store.setOutbox(r.type, r.id, r.fields.mapValues { FieldValue(it.value, stamp) })
            }
        }
        // MAX is null when no changes are recorded, and then there is nothing to mark.
        val maxSeq = q.maxChangeSeq().executeAsOne().MAX
        if (maxSeq != null) q.markChangesSyncedUpTo(maxSeq)
    }

    /**
     * Clears the sync store and marks every local row deleted at [deletedAt] without staging it,
     * so the family's rows take their place on the first pull and none of these is pushed.
     */
    fun dropEverything(deletedAt: Long) {
        store.clearAll()
        for (codec in Codecs.all) {
            for (r in codec.readAll(q)) {
                val meta = RowMeta(r.createdAt, deletedAt, r.authorId)
                codec.write(q, r.id, Fields(r.fields + deleted(deletedAt)), meta, newId)
            }
        }
        val maxSeq = q.maxChangeSeq().executeAsOne().MAX
        if (maxSeq != null) q.markChangesSyncedUpTo(maxSeq)
    }

    /**
     * Applies one inbox record to SQLDelight through the merge engine. Does NOT delete the inbox
     * record — [applyInbox] removes it right after this write.
     */
    private fun apply(r: SyncRecord, fallbackAuthor: String, now: Long) {
        for (f in r.fields.values) hlc.receive(f.t) // every remote stamp joins the local HLC
        val codec = Codecs.of(r.type)
        val schema = EntitySchemas.of(r.type)
        val local = codec.read(q, r.id)

        // A pending outbox entry is completed to whole groups and merged against the server.
        val pending = store.outbox(r.type, r.id)
        // Pending fields are completed to whole groups before merging, so a group is merged as a
        // unit rather than field by field.
        val completed = pending?.let { complete(codec, r.type, r.id, it.fields, local) }
        val cloudFields = completed
            ?.let { RecordMerge.merge(r, SyncRecord(r.type, r.id, it), schema).record.fields }
            ?: r.fields

        // Later maps win: server-merged values over the local row over codec defaults. With
        // default a=0, local a=1 and cloud a=2, the row gets a=2.
        val desired = codec.defaults + local?.fields.orEmpty() +
            cloudFields.mapValues { it.value.v }
        // Only the keys the local row already has are compared, so defaults the row lacks do not
        // force a write.
        val unchanged =
            local != null &&
                local.fields == desired.filterKeys { it in local.fields }
        if (!unchanged) {
            val createdAt = r.createdAt ?: local?.createdAt ?: now
            // The newest wall time among merged stamps, e.g. stamps at 1000 and 1500 give 1500;
            // with no fields it is now.
            val updatedAt = cloudFields.values.maxOfOrNull { it.t.wallMillis } ?: now
            val authorId =
                r.authorId?.takeIf { Uuid.parseOrNull(it) != null } ?: local?.authorId ?: fallbackAuthor
            val meta = RowMeta(createdAt, updatedAt, authorId)
            codec.write(q, r.id, Fields(desired), meta, newId)
        }

        // The server's version becomes this record's shadow.
        store.setShadow(r.type, r.id, r.fields)
        // Retain only pending fields that won the merge and differ from the server's values.
        if (pending != null && completed != null) {
            // A pending field survives only if it won the merge and still differs from the server,
            // so it needs pushing again.
            val retained = completed.filter { (field, value) ->
                cloudFields[field] == value && r.fields[field] != value
            }
            // The rejected mark is dropped when nothing is left to retry.
            store.setOutbox(r.type, r.id, retained, keepRejection = pending.rejected && retained.isNotEmpty())
        }
    }

    /**
     * Applies all inbox records, one savepoint per record, removing each from the inbox right
     * after its write.
     *
     * @param fallbackAuthor the author used when a record has no valid author id and no local row.
     * @param now wall-clock fallback (milliseconds) for missing timestamps.
     * @return records skipped this pass because their apply threw; they stay in the inbox.
     */
    fun applyInbox(fallbackAuthor: String, now: Long): List<SkippedRecord> {
        // Capture local edits into the outbox before remote records overwrite the rows.
        capture()
        // Codec order first, then root categories before child categories, then revision.
        val order = Codecs.all.withIndex().associate { it.value.type to it.index }
        val pending = store.inbox().sortedWith(
            compareBy<SyncRecord> { order.getValue(it.type) }
                .thenBy { it.type == EntityType.CATEGORY && (it.fields["parentId"]?.v ?: NULL) !is JsonNull }
                .thenBy { it.revision },
        )
        val skipped = mutableListOf<SkippedRecord>()
        for (r in pending) {
            // A failing record is rolled back, reported as skipped and left in the inbox.
            driver.execute(null, "SAVEPOINT sync_record", 0, null)
            try {
                apply(r, fallbackAuthor, now)
                driver.execute(null, "RELEASE sync_record", 0, null)
                // Pop right behind the write: a crash in between just re-applies this
                // (converged) record next pass.
                r.revision?.also(store::removeInbox)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                driver.execute(null, "/* savepoint */ ROLLBACK TO sync_record", 0, null)
                // ROLLBACK TO leaves the savepoint open, so it is released too; otherwise the next
                // record's SAVEPOINT would nest inside this one.
                driver.execute(null, "RELEASE sync_record", 0, null)
                // Falls back to the exception's class name when it has no message.
                skipped += SkippedRecord(r.type, r.id, e.message ?: e::class.simpleName.orEmpty())
            }
        }
        return skipped
    }

    /**
     * Builds the push batch: one record per pending outbox entry, its fields completed to whole
     * atomic/shape groups. Entries with neither a shadow nor a local row are skipped.
     */
    fun pushBatch(): List<SyncRecord> {
        return store.pendingOutbox().mapNotNull { entry ->
            val codec = Codecs.of(entry.type)
            val local = codec.read(q, entry.id)
            val shadow = store.shadow(entry.type, entry.id)
            SyncRecord(
                entry.type,
                entry.id,
                fields = complete(codec, entry.type, entry.id, entry.fields, local),
                createdAt = local?.createdAt,
                authorId = local?.authorId,
            ).takeIf { shadow != null || local != null }
        }
    }

    /**
     * Advances the shadow for accepted records, or marks the outbox entry rejected for the
     * records in [rejected].
     *
     * @param rejected (type, id) pairs the server rejected.
     */
    fun acknowledge(sent: List<SyncRecord>, rejected: Set<Pair<EntityType, String>>) {
        for (r in sent) {
            // Records with no outbox entry left need no acknowledgement.
            val entry = store.outbox(r.type, r.id) ?: continue
            if ((r.type to r.id) in rejected) {
                // Keep the rejected entry in the outbox, marked rejected.
                store.setOutbox(r.type, r.id, entry.fields, keepRejection = true)
            } else {
                // Advance the shadow over every sent stamp, then drop only outbox entries that are
                // still identical to what was sent — an edit made mid-flight keeps its newer stamp.
                val shadow = store.shadow(r.type, r.id).orEmpty()
                // Sent fields overwrite the shadow's values for the same keys.
                store.setShadow(r.type, r.id, shadow + r.fields)
                store.setOutbox(
                    r.type,
                    r.id,
                    entry.fields.filter { (key, value) -> r.fields[key] != value },
                )
            }
        }
    }

    /**
     * Fills in the missing fields of every atomic/shape group touched by [fields], from the
     * shadow, else the local row, else the codec defaults, stamped with the newest stamp in
     * [fields].
     */
    private fun complete(
        codec: EntityCodec,
        type: EntityType,
        id: String,
        fields: Map<String, FieldValue>,
        local: LocalRecord?,
    ): Map<String, FieldValue> {
        val schema = EntitySchemas.of(type)
        val groups = schema.atomicGroups + listOfNotNull(schema.shapeGroup)
        val touched = groups.filter { grouped -> grouped.any { field -> field in fields } }
        // No group is touched, so fields are returned as given.
        if (touched.isEmpty()) return fields

        val shadow = store.shadow(type, id).orEmpty()
        // Some touched group contains a key of fields, so fields is non-empty and maxOf cannot
        // throw.
        val newest = fields.values.maxOf { it.t }
        val completed = fields.toMutableMap()
        for (field in touched.flatten()) {
            if (field in completed) continue
            // A shadow value keeps its own stamp; values taken from the row or defaults get the
            // newest pending stamp.
            completed[field] = shadow[field]
                ?: FieldValue(local?.fields?.get(field) ?: codec.defaults[field] ?: NULL, newest)
        }
        return completed
    }

    private companion object {
        // Upper bound for wall values of stamps staged from local rows.
        const val MAX_WALL = 9_999_999_999_999L
        /**
         * Typed as JsonElement so the elvis chains above resolve to JsonElement.
         */
        val NULL: JsonElement = JsonNull
    }
}
