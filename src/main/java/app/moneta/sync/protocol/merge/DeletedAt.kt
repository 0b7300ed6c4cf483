@file:JvmName("SyncRecordKt")

package app.moneta.sync.protocol.merge

/** Field name that marks a record deleted. */
const val DELETED_AT: String = "deletedAt"
