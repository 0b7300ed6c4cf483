/*
 * Holds a merge's resulting record and the fields that differ from the stored state.
 */
package app.moneta.sync.protocol.merge

data class MergeResult(val record: SyncRecord, val changedFields: Set<String>)
