package app.moneta.imports.zenmoney.importer

/**
 * A resolved reference from a Zen row to a local entity.
 */
internal data class ResolvedRef<out T>(val id: T, val deletedLocally: Boolean)
