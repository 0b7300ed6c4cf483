/*
 * Removes tags and merchants with blank titles from a diff and returns a copy. Each removed item
 * is recorded as one unsupported-shape skip: tags are recorded as categories and merchants as
 * payees.
 */
package app.moneta.imports.zenmoney.mapper

import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.SkipReason

/** Skips tags/merchants with a blank title, noting each one as skipped. */
internal fun ZenmoneyDiff.withoutBlankNames(notes: MappingNotes): ZenmoneyDiff {
    val nonBlankTags = tag.filter { it.title.isNotBlank() }
    // The size difference gives the number of blank entries, so one skip is recorded per dropped
    // tag.
    repeat(tag.size - nonBlankTags.size) { notes.skip(EntityKind.CATEGORY, SkipReason.UNSUPPORTED_SHAPE) }
    val nonBlankMerchants = merchant.filter { it.title.isNotBlank() }
    repeat(merchant.size - nonBlankMerchants.size) { notes.skip(EntityKind.PAYEE, SkipReason.UNSUPPORTED_SHAPE) }
    return copy(tag = nonBlankTags, merchant = nonBlankMerchants)
}
