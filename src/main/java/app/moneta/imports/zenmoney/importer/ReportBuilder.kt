/*
 * Keeps mutable tallies per entity kind and snapshots them into immutable EntityCounters. Callers
 * bump counts while processing rows, and build copies the current values, including a fresh copy
 * of each skip-reason map.
 */
package app.moneta.imports.zenmoney.importer

import app.moneta.imports.zenmoney.model.EntityCounters
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.SkipReason

/**
 * Mutable accumulator for import outcomes per entity kind. [build] freezes the result into an
 * immutable map.
 *
 * Not thread-safe.
 */
internal class ReportBuilder {

    private class Counters {
        var created: Int = 0
        var updated: Int = 0
        var unchanged: Int = 0
        var deletedHere: Int = 0
        /**
         * Insertion-ordered, so the snapshot lists skip reasons in the order they were first
         * recorded.
         */
        val skipped: MutableMap<SkipReason, Int> = linkedMapOf()
    }

    /**
     * Every EntityKind gets a Counters at construction, so getValue in the increment methods never
     * throws.
     */
    private val counters: Map<EntityKind, Counters> =
        EntityKind.entries.associateWith { Counters() }

    fun created(kind: EntityKind, count: Int = 1) {
        counters.getValue(kind).created += count
    }

    fun updated(kind: EntityKind, count: Int = 1) {
        counters.getValue(kind).updated += count
    }

    fun unchanged(kind: EntityKind, count: Int = 1) {
        counters.getValue(kind).unchanged += count
    }

    fun deletedHere(kind: EntityKind, count: Int = 1) {
        counters.getValue(kind).deletedHere += count
    }

    fun skipped(kind: EntityKind, reason: SkipReason, count: Int = 1) {
        val skipped = counters.getValue(kind).skipped
        // A reason seen for the first time starts from zero; for example, counts of 1 then 3 leave
        // 4.
        skipped[reason] = (skipped[reason] ?: 0) + count
    }

    /** Freeze into an immutable per-kind counters map. */
    fun build(): Map<EntityKind, EntityCounters> = counters.mapValues { (_, c) ->
        EntityCounters(
            created = c.created,
            updated = c.updated,
            unchanged = c.unchanged,
            deletedHere = c.deletedHere,
            skipped = c.skipped.toMap(),
        )
    }
}
