package app.moneta.sync.protocol.merge

import app.moneta.sync.protocol.entity.EntitySchema
import kotlinx.serialization.json.JsonElement

object RecordMerge {

    /** Merge [incoming] onto [stored] (null if we've never seen this id). Deterministic and symmetric. */
    fun merge(stored: SyncRecord?, incoming: SyncRecord, schema: EntitySchema): MergeResult {
        // Nothing stored: incoming is taken whole, and every field it carries counts as changed.
        if (stored == null) return MergeResult(incoming, incoming.fields.keys)
        val a = stored.fields
        val b = incoming.fields

        // 1. Independent per-field LWW.
        val merged = LinkedHashMap<String, FieldValue>()
        // Iterates the union of both key sets, so a field present on only one side is kept.
        for (f in a.keys + b.keys) merged[f] = pickField(a[f], b[f])

        // 2. Atomic co-updates: all-or-nothing by the group's strongest clock. (Skip a group either
        //    side is missing; the independent LWW already settled it.)
        for (group in schema.atomicGroups) {
            if (hasAll(a, group) && hasAll(b, group)) takeGroup(merged, group, a, b)
        }

        // 3. Shape guard: independent LWW can pair clauses from different sides. If the merged set of
        //    shape fields violates the entity's invariant, fall back to all-or-nothing for that group.
        schema.shapeGroup?.let { group ->
            if (hasAll(a, group) && hasAll(b, group)) {
                // getValue cannot fail here: both sides hold every group field, so merged does
                // too.
                val shape = group.associateWith { merged.getValue(it).v }
                if (!schema.isShapeConsistent(shape)) takeGroup(merged, group, a, b)
            }
        }

        // Which fields actually changed versus what we had. A record with no prior state "changed" everything.
        val changed = merged.filter { (f, fv) -> a[f] != fv }.keys
        // Type, id and revision always come from stored; createdAt and authorId come from incoming
        // only when stored's are null.
        return MergeResult(
            record = SyncRecord(stored.type, stored.id, merged, stored.createdAt ?: incoming.createdAt,
                stored.authorId ?: incoming.authorId, stored.revision),
            changedFields = changed,
        )
    }

    private fun hasAll(fields: Map<String, FieldValue>, group: Set<String>): Boolean = group.all { it in fields }

    private fun pickField(x: FieldValue?, y: FieldValue?): FieldValue = when {
        // Both null never happens, since every field name comes from one side's keys.
        x == null -> y!!
        y == null -> x
        x.t > y.t -> x
        x.t < y.t -> y
        // Timestamp tie: pick a canonical winner by VALUE so `merge(a,b) == merge(b,a)` on every peer.
        else -> if (canonical(x.v) >= canonical(y.v)) x else y
    }

    /** Take a whole field group from whichever side owns its strongest clock — a single atomic unit. */
    private fun takeGroup(merged: MutableMap<String, FieldValue>, group: Set<String>,
                          a: Map<String, FieldValue>, b: Map<String, FieldValue>) {
        // Sorted so both peers build the signature in the same field order.
        val names = group.sorted()
        val aMax = names.maxOf { a.getValue(it).t }
        val bMax = names.maxOf { b.getValue(it).t }
        // On equal strongest clocks the signature compares every field's clock and value, so both
        // peers pick one donor.
        val donor = when {
            aMax > bMax -> a
            bMax > aMax -> b
            else -> if (signature(a, names) >= signature(b, names)) a else b
        }
        names.forEach { merged[it] = donor.getValue(it) }
    }

    // Canonical, total-order keys for symmetric tie-breaks (timestamp equal → highest value wins; a
    // whole group equal → highest signature wins). Equal signatures choose the same donor on both
    // sides, so the merge result is the same regardless of which device runs it.
    private fun signature(side: Map<String, FieldValue>, names: List<String>): String =
        names.joinToString("|") { "${side.getValue(it).t}=${canonical(side.getValue(it).v)}" }

    /** JSON text of the value, compared as a string to order values in tie-breaks. */
    private fun canonical(value: JsonElement): String = value.toString()
}
