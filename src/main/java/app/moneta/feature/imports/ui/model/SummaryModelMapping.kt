/*
 * Turns an import report into the summary screen model in four passes: transferred rows, skipped
 * groups, notices and a skipped total. The entity list is taken in EntityKind order and is shared
 * by the transferred and skipped passes, so both lists show kinds in the same order. Operations
 * skipped because their category was deleted locally are kept out of the skipped groups and the
 * total, and are reported as a notice instead. Every count is rendered through number.
 */
@file:JvmName("SummaryModelKt")

package app.moneta.feature.imports.ui.model

import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.format.groupThousands
import app.moneta.core.model.account.AccountId
import app.moneta.feature.imports.ui.text.ImportTexts
import app.moneta.feature.imports.ui.text.text
import app.moneta.feature.imports.ui.text.title
import app.moneta.imports.zenmoney.model.EntityKind
import app.moneta.imports.zenmoney.model.ImportReport
import app.moneta.imports.zenmoney.model.SkipReason
import app.moneta.imports.zenmoney.rates.RatesLoadResult

/**
 * Builds the summary picture from the importer's report. [accountNames] labels the balance
 * mismatches; [tokenSaveFailed] adds the "token not saved" notice.
 */
fun summaryModel(
    report: ImportReport,
    accountNames: Map<AccountId, String>,
    tokenSaveFailed: Boolean,
): SummaryModel {
    // Entities follow EntityKind order; a kind with nothing created, updated, kept or deleted here
    // gets no row.
    val entities = EntityKind.entries.mapNotNull { kind -> report.entities[kind]?.let { kind to it } }
    // Skipped counts play no part in this filter, so a kind with only skips appears in the skipped
    // groups but not here.
    val transferred = entities
        .filter { (_, c) -> c.created + c.updated + c.unchanged + c.deletedHere > 0 }
        .map { (kind, c) ->
            val notes = listOfNotNull(
                c.updated.takeIf { it > 0 }?.let { "${ImportTexts.NOTE_UPDATED} ${number(it)}" },
                c.unchanged.takeIf { it > 0 }?.let { "${ImportTexts.NOTE_UNCHANGED} ${number(it)}" },
                c.deletedHere.takeIf { it > 0 }?.let { "${ImportTexts.NOTE_DELETED_HERE} ${number(it)}" },
                report.referenceAllocations.takeIf { kind == EntityKind.ALLOCATION && it > 0 }?.let {
                    "${ImportTexts.NOTE_REFERENCE_ALLOCATIONS} ${number(it)} ${ImportTexts.NOTE_REFERENCE_ALLOCATIONS_SUFFIX}"
                },
            )
            // The count is always the created number, even zero: created 0 and updated 3 gives
            // count "0" and note "<NOTE_UPDATED> 3". With no note parts the join is empty and
            // becomes null, so the row carries no note.
            TransferredRow(kind.title(), number(c.created), notes.joinToString(" · ").ifEmpty { null })
        } + listOfNotNull(
        if (report.ratesResult == RatesLoadResult.Loaded) {
            // The rates row carries no count and is always placed after every entity row.
            TransferredRow(ImportTexts.SUMMARY_RATES, count = null, note = ImportTexts.SUMMARY_RATES_LOADED)
        } else {
            // Any other rates result adds no row; Unavailable is reported among the notices
            // instead.
            null
        },
    )

    // Operations whose category was deleted here are still imported, only without the category:
    // they go to the notices, not to the skipped groups.
    val withoutCategory = report.entities[EntityKind.OPERATION]?.skipped?.get(SkipReason.CATEGORY_DELETED_LOCALLY) ?: 0
    // Each group is paired with its raw skip total, so the overall total can be summed before the
    // counts become strings.
    val skipped = entities.mapNotNull { (kind, c) ->
        val rows = c.skipped.entries
            .filter { (reason, count) ->
                count > 0 && !(kind == EntityKind.OPERATION && reason == SkipReason.CATEGORY_DELETED_LOCALLY)
            }
            .sortedBy { it.key }
            .map { (reason, count) -> reason.text(kind) to count }
        // Reasons are sorted by their natural order. For reasons with 2 and 3 skips the pair's
        // total is 5. A kind left with no rows after the filter gets no group at all.
        if (rows.isEmpty()) null else rows.sumOf { it.second } to SkippedGroup(
            kind.title(),
            rows.map { (text, count) -> SkippedRow(text, number(count)) },
        )
    }

    // The notices keep a fixed order: token, rates, operations without category, the report's
    // warnings in their own order, then balance mismatches.
    val notices = buildList {
        if (tokenSaveFailed) add(SummaryNotice(NoticeKind.WARNING, ImportTexts.SUMMARY_TOKEN_NOT_SAVED))
        if (report.ratesResult == RatesLoadResult.Unavailable) {
            add(SummaryNotice(NoticeKind.WARNING, ImportTexts.SUMMARY_RATES_UNAVAILABLE))
        }
        // This count comes only from the operation kind's skipped map.
        if (withoutCategory > 0) {
            add(SummaryNotice(NoticeKind.WARNING, "${ImportTexts.SUMMARY_OPERATIONS_WITHOUT_CATEGORY} (${number(withoutCategory)})"))
        }
        report.warnings.forEach { add(SummaryNotice(NoticeKind.WARNING, it.kind.text())) }
        // A missing or blank account name falls back to ACCOUNT_WITHOUT_NAME.
        report.balanceMismatches.forEach { mismatch ->
            val name = accountNames[mismatch.accountId]?.ifBlank { null } ?: ImportTexts.ACCOUNT_WITHOUT_NAME
            // For example: «Баланс не сошёлся с Дзен-мани: Карта — 1 500 ֏ вместо 2 000 ֏».
            val actual = formatAmount(mismatch.actual, AmountSign.Auto)
            val expected = formatAmount(mismatch.expected, AmountSign.Auto)
            // The actual amount comes first and the expected one second; these entries use
            // BALANCE_MISMATCH rather than WARNING.
            add(SummaryNotice(NoticeKind.BALANCE_MISMATCH, "${ImportTexts.SUMMARY_BALANCE_MISMATCH}: $name — $actual вместо $expected"))
        }
    }

    // The total adds up the raw group totals, so it leaves out the operations that lost their
    // category; with no groups it is number(0).
    return SummaryModel(
        transferred = transferred,
        skippedTotal = number(skipped.sumOf { it.first }),
        skipped = skipped.map { it.second },
        notices = notices,
    )
}

/** Renders a number with its digits grouped in thousands. */
private fun number(value: Int): String = groupThousands(value.toString())
