package app.moneta.imports.zenmoney.importer

import kotlin.time.Instant

/**
 * Last-writer-wins rule for an existing row, comparing the stored `updated_at` against Zen's `changed`:
 *
 *  - identical content → [LwwDecision.UNCHANGED]
 *  - Zen's `changed` strictly newer than our `updated_at` → [LwwDecision.UPDATE]
 *  - our copy newer → [LwwDecision.LOCAL_EDIT_NEWER]
 */
internal fun lwwDecision(
    lastWriteAt: Instant,
    zenChangedAt: Instant,
    sourceEqualsLocal: Boolean,
): LwwDecision = when {
    // Checked first, so identical content is UNCHANGED even when Zen's `changed` is newer.
    sourceEqualsLocal -> LwwDecision.UNCHANGED
    // Strictly newer only: equal timestamps with differing content fall through to
    // LOCAL_EDIT_NEWER.
    zenChangedAt > lastWriteAt -> LwwDecision.UPDATE
    else -> LwwDecision.LOCAL_EDIT_NEWER
}
