/*
 * Converts a Zenmoney diff into a MappedImport, or into just the recurring candidates, by running
 * the mapping steps in a fixed order. Blank names are replaced first. Instrument currencies and
 * accounts are mapped next, and the mapped accounts build a MappingContext that the recurring and
 * operation steps share. Recurring templates come before operations, and operations and categories
 * come before budgets, because each later step takes earlier results as input. One MappingNotes
 * instance collects skips and counters across the whole pass and becomes the result's skips and
 * warnings.
 */
package app.moneta.imports.zenmoney.mapper

import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.CurrencyCode
import app.moneta.imports.zenmoney.ZenmoneyMapper
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.model.ImportWarning
import app.moneta.imports.zenmoney.model.ImportWarningKind
import app.moneta.imports.zenmoney.model.MappedImport
import app.moneta.imports.zenmoney.model.RecurringCandidate

import kotlinx.datetime.LocalDate

class DefaultZenmoneyMapper : ZenmoneyMapper {

    // Candidates don't depend on the mapping date, so the epoch stands in for today.
    override fun recurringCandidates(diff: ZenmoneyDiff): List<RecurringCandidate> =
        recurringCandidatesOf(diff.withoutBlankNames(MappingNotes()))

    /**
     * Runs only the steps candidates need: currencies, accounts and the shared context. The notes
     * it fills, like those given to the blank-name pass, are never read afterwards.
     */
    private fun recurringCandidatesOf(diff: ZenmoneyDiff): List<RecurringCandidate> {
        val notes = MappingNotes()
        val currencies = diff.instrumentCurrencies()
        val accounts = mapAccounts(diff, currencies, liveOperationDates(diff).earliestByAccount, LocalDate.fromEpochDays(0), notes)
        return mapRecurringCandidates(diff, diff.contextOf(currencies, accounts, notes))
    }

    // Blank names are replaced up front, before any entity is mapped.
    override fun map(
        diff: ZenmoneyDiff,
        selectedReminderIds: Set<String>,
        today: LocalDate,
    ): MappedImport {
        // The same notes go through the blank-name pass and every later step, so all skips and
        // counts reach one result.
        val notes = MappingNotes()
        return mapNamed(diff.withoutBlankNames(notes), selectedReminderIds, today, notes)
    }

    private fun mapNamed(
        diff: ZenmoneyDiff,
        selectedReminderIds: Set<String>,
        today: LocalDate,
        notes: MappingNotes,
    ): MappedImport {
        val currencies = diff.instrumentCurrencies()
        // This is null when there is no top-level user or when its instrument has no three-letter
        // code.
        val mainCode = diff.mainCurrency(currencies)
        // Computed once: the earliest dates per account feed account mapping, and the overall
        // first date feeds budgets and the result.
        val operationDates = liveOperationDates(diff)
        val accountResult = mapAccounts(diff, currencies, operationDates.earliestByAccount, today, notes)
        val context = diff.contextOf(currencies, accountResult, notes)
        // Templates are mapped first so that operations know which template ids exist.
        val recurringResult = mapRecurring(diff, selectedReminderIds, context)
        // Only the ids of templates that were actually mapped are passed on.
        val operationResult = mapOperations(diff, context, recurringResult.recurring.map { it.zenId }.toSet())
        val categories = mapCategories(diff)
        // Budget spending is derived from operations and categories that are already mapped, so
        // this must follow both of those steps.
        val spending = BudgetSpending(
            operations = operationResult.operations,
            budgetAccountIds = context.budgetAccountIds,
            accountCurrency = context.accountCurrency,
            expenseCategoryZenIds = categories.filter { it.kind == CategoryKind.EXPENSE }.map { it.zenId }.toSet(),
        )
        val budgetResult = mapBudgets(diff, mainCode, operationDates.firstDate, categories.map { it.zenId }.toSet(), spending, notes)
        return MappedImport(
            mainCurrency = mainCode,
            accounts = accountResult.accounts,
            debtAccountIds = accountResult.debtAccountIds,
            categories = categories,
            labels = mapLabels(diff, operationResult.usedLabelZenIds),
            payees = mapPayees(diff),
            operations = operationResult.operations,
            deletedOperations = operationResult.deleted,
            allocations = budgetResult.allocations,
            staleAllocations = budgetResult.stale,
            recurring = recurringResult.recurring,
            firstOperationDate = operationDates.firstDate,
            skips = notes.skips,
            warnings = buildList {
                // A warning is added only for a counter above zero. Three rounded amounts give one
                // AMOUNTS_ROUNDED warning with count 3, and none give no entry.
                if (notes.roundedAmounts > 0) add(ImportWarning(ImportWarningKind.AMOUNTS_ROUNDED, notes.roundedAmounts))
                if (notes.incompleteLoanTerms > 0) add(ImportWarning(ImportWarningKind.LOAN_TERMS_INCOMPLETE, notes.incompleteLoanTerms))
                if (notes.ignoredReminderPoints > 0) add(ImportWarning(ImportWarningKind.REMINDER_POINTS_IGNORED, notes.ignoredReminderPoints))
                if (notes.transferTagsAsLabels > 0) add(ImportWarning(ImportWarningKind.TRANSFER_TAGS_AS_LABELS, notes.transferTagsAsLabels))
                // This warning carries no count and depends only on the diff having any budget
                // records.
                if (diff.budget.isNotEmpty()) add(ImportWarning(ImportWarningKind.BUDGET_INCLUDES_PLANNED))
            },
        )
    }

    /** Built once per mapper pass from the already-mapped accounts, so operations and reminders share it. */
    private fun ZenmoneyDiff.contextOf(
        currencies: Map<Int, CurrencyCode>,
        accounts: AccountMappingResult,
        notes: MappingNotes,
    ) = MappingContext(
        currencies = currencies,
        accountCurrency = accounts.currencyByAccount,
        accountTitles = accounts.accounts.associate { it.zenId to it.input.name },
        budgetAccountIds = accounts.accounts.filter { it.input.inBudget }.map { it.zenId }.toSet(),
        debtAccountIds = accounts.debtAccountIds,
        tagTitles = tag.associate { it.id to it.title },
        merchantTitles = merchant.associate { it.id to it.title },
        notes = notes,
    )

}
