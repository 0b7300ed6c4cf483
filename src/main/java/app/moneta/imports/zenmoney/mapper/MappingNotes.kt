package app.moneta.imports.zenmoney.mapper

import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.MappedSkip
import app.moneta.imports.zenmoney.model.SkipReason

/** The counters and skips one mapper pass accumulates across every entity step. */
internal class MappingNotes {
    /**
     * All counters start at zero and only increase.
     */
    var roundedAmounts = 0
    var transferTagsAsLabels = 0
    var ignoredReminderPoints = 0
    var incompleteLoanTerms = 0
    val skips = mutableListOf<MappedSkip>()

    /**
     * Skips are appended in call order and are never deduplicated.
     */
    fun skip(entity: EntityKind, reason: SkipReason) {
        skips += MappedSkip(entity, reason)
    }
}
