package app.moneta.imports.zenmoney

import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.ImportProgress
import app.moneta.imports.zenmoney.model.ImportReport

/**
 * Imports ZenMoney diffs.
 */
interface ZenmoneyImporter {
    /**
     * Imports [diff], including the recurring rules listed in [selectedReminderIds],
     * and reports progress through [onProgress].
     */
    suspend fun `import`(
        diff: ZenmoneyDiff,
        selectedReminderIds: Set<String>,
        onProgress: (ImportProgress) -> Unit,
    ): ImportReport

    /** ZenMoney recurring-rule ids previously imported as reminders. */
    suspend fun importedReminderIds(): Set<String>
}
