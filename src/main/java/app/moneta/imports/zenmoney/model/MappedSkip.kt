package app.moneta.imports.zenmoney.model

/** A skipped entity of the given kind, with the reason it was skipped. */
data class MappedSkip(val entity: EntityKind, val reason: SkipReason)
