package app.moneta.feature.operations.recurring.logic

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.format.RecurrenceText
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.OccurrenceKey
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.model.recurring.RecurringPlan
import kotlinx.datetime.LocalDate

/**
 * Maps recurring-operation entities to the recurring list state. Finished rules are split into a
 * separate block.
 * Pure; [today] is injected.
 */
internal object RecurringListMapper {

    private const val NO_CATEGORY = "Без категории"
    private const val SEPARATOR = " · "

    /** One mapped rule, carrying the sort key (next due date) and title used for ordering. */
    private class Entry(val next: LocalDate?, val title: String, val row: RecurringRowUi)

    /**
     * Maps [rules] together with the handled occurrence keys ([handled]) that the
     * next-upcoming / finished split needs. Soft-deleted rules are excluded.
     */
    fun map(
        rules: List<RecurringOperation>,
        handled: Set<OccurrenceKey>,
        refs: RecurringRefs,
        today: LocalDate,
    ): RecurringListUi {
        /**
         * Rules with a non-null deletedAt are dropped before the split, so they appear in neither
         * block.
         */
        val live = rules.filter { it.meta.deletedAt == null }
        /**
         * Each live rule lands in exactly one block, judged against the handled occurrences and
         * today.
         */
        val (finished, active) = live.partition { RecurringPlan.isFinished(it, handled, today) }

        val upcoming = active
            .map { rule ->
                val next = RecurringPlan.nextDue(rule, handled, today)
                // The entry keeps the title only as a sort key; row builds the same title again
                // for display.
                Entry(next, title(rule, refs), row(rule, next, finished = false, refs, today))
            }
            .sortedWith(
                compareBy<Entry> { it.next == null }
                    .thenBy { it.next }
                    .thenBy { it.title.lowercase() },
            )
            .map { it.row }

        /**
         * Finished rows carry no next date, so they are ordered by lowercase title alone.
         */
        val ended = finished
            .map { rule -> Entry(null, title(rule, refs), row(rule, next = null, finished = true, refs, today)) }
            .sortedBy { it.title.lowercase() }
            .map { it.row }

        return RecurringListUi(upcoming, ended)
    }

    /**
     * The rule's title — the category path (or a fallback) for income/expense, the ordered account
     * pair for a transfer, the counterparty for debt.
     */
    fun title(rule: RecurringOperation, refs: RecurringRefs): String = title(rule.details, rule.comment, refs)

    /** The ledger-entry form of [title] for [details] ([comment] used only as an income/expense fallback). */
    fun title(details: OperationDetails, comment: String?, refs: RecurringRefs): String = when (details) {
        is OperationDetails.Expense -> categoryOrFallback(details.categoryId, comment, details.payeeId, refs)
        is OperationDetails.Income -> categoryOrFallback(details.categoryId, comment, details.payeeId, refs)
        is OperationDetails.Transfer -> "${refs.accountName(details.fromAccountId)} → ${refs.accountName(details.toAccountId)}"
        is OperationDetails.Debt -> refs.payees[details.counterpartyId]?.name?.let { "Долг · $it" } ?: "Долг"
    }

    /** The full category path for income/expense, else a blank-safe [comment], else the payee, else «Без категории». */
    private fun categoryOrFallback(categoryId: CategoryId?, comment: String?, payeeId: PayeeId?, refs: RecurringRefs): String =
        categoryId?.let { refs.categories[it] }?.let { app.moneta.core.designsystem.mapping.categoryPath(it, refs.categories) }
            ?: comment?.takeIf(String::isNotBlank)
            ?: payeeId?.let { refs.payees[it]?.name }
            ?: NO_CATEGORY

    private fun row(rule: RecurringOperation, next: LocalDate?, finished: Boolean, refs: RecurringRefs, today: LocalDate): RecurringRowUi {
        // Finished rows add the ending text. Active income, expense and debt rows add their
        // account name. Active transfers add nothing, because the title already names both
        // accounts.
        val period = buildString {
            append(RecurrenceText.describe(rule.rule))
            if (finished) {
                append(SEPARATOR).append(RecurrenceText.ending(rule.rule))
            } else if (rule.details !is OperationDetails.Transfer) {
                append(SEPARATOR).append(refs.accountName(accountOf(rule.details)))
            }
        }
        // The amount is priced through the rule's own account, the source account for a transfer.
        val (amount, kind) = amountOf(rule.details, refs)
        return RecurringRowUi(
            id = rule.id,
            title = title(rule, refs),
            subtitle = period,
            avatar = avatar(rule.details, refs),
            amount = amount,
            amountKind = kind,
            next = RecurrenceText.nextLabel(next, today, finished),
        )
    }

    private fun accountOf(details: OperationDetails): AccountId = when (details) {
        is OperationDetails.Expense -> details.accountId
        is OperationDetails.Income -> details.accountId
        is OperationDetails.Transfer -> details.fromAccountId
        is OperationDetails.Debt -> details.accountId
    }

    /**
     * A debt with direction GIVEN shows as an expense, and any other direction shows as income.
     */
    private fun amountOf(details: OperationDetails, refs: RecurringRefs): Pair<app.moneta.core.model.money.Money, AmountKind> = when (details) {
        is OperationDetails.Expense -> refs.money(details.accountId, details.amountMinor) to AmountKind.Expense
        is OperationDetails.Income -> refs.money(details.accountId, details.amountMinor) to AmountKind.Income
        is OperationDetails.Transfer -> refs.money(details.fromAccountId, details.fromAmountMinor) to AmountKind.Transfer
        is OperationDetails.Debt -> refs.money(details.accountId, details.amountMinor) to
            if (details.direction == DebtDirection.GIVEN) AmountKind.Expense else AmountKind.Income
    }

    /**
     * Transfer and debt avatars are fixed. Only income and expense depend on the category.
     */
    private fun avatar(details: OperationDetails, refs: RecurringRefs): OperationAvatar = when (details) {
        is OperationDetails.Transfer -> OperationAvatar.Transfer
        is OperationDetails.Debt -> OperationAvatar.Category("handshake", CategoryColor.Graphite)
        is OperationDetails.Expense -> categoryAvatar(details.categoryId, refs)
        is OperationDetails.Income -> categoryAvatar(details.categoryId, refs)
    }

    // The rule icon comes from the shared category mapping; a missing category falls back to the
    // neutral help icon.
    private fun categoryAvatar(categoryId: CategoryId?, refs: RecurringRefs): OperationAvatar {
        val category = categoryId?.let { refs.categories[it] }
        return if (category != null) {
            val visual = categoryVisualOf(category, refs.categories)
            OperationAvatar.Category(visual.icon, visual.color)
        } else {
            OperationAvatar.Category("help", CategoryColor.Graphite)
        }
    }
}
