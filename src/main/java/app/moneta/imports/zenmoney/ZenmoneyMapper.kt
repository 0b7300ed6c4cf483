package app.moneta.imports.zenmoney

import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.MappedImport
import app.moneta.imports.zenmoney.model.RecurringCandidate

import kotlinx.datetime.LocalDate

/** Converts a ZenMoney diff into Moneta's storage vocabulary. */
interface ZenmoneyMapper {
    /**
     * Maps a diff into importable records, including the recurring rules
     * listed in [selectedReminderIds].
     */
    fun map(
        diff: ZenmoneyDiff,
        selectedReminderIds: Set<String>,
        today: LocalDate,
    ): MappedImport

    /** Recurring rules that can optionally become Moneta reminders. */
    fun recurringCandidates(diff: ZenmoneyDiff): List<RecurringCandidate>
}
