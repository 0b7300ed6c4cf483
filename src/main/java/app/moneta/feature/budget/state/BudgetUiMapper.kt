/*
 * Turns a budget snapshot into screen state for the whole month or for one envelope. `budget`
 * unwraps a ready snapshot, builds name lookups from the reference lists, converts each envelope
 * through the matching `envelopeUi` overload into one shared builder, groups the results and, when
 * a free figure exists, builds the expected-income block. `noteOf` makes the per-operation and
 * per-rule notes kept in `BudgetNames`. `expectedRow` reads them back from there to title each
 * expected inflow. `envelope` reruns `budget` and picks a single envelope, so both screens derive
 * from the same mapping.
 */
package app.moneta.feature.budget.state

import app.moneta.core.budget.BreakdownLine
import app.moneta.core.budget.BudgetMonth
import app.moneta.core.budget.BudgetSnapshot
import app.moneta.core.budget.Envelope
import app.moneta.core.budget.ExpectedIncome
import app.moneta.core.budget.ExpectedInflow
import app.moneta.core.budget.Figure
import app.moneta.core.budget.InflowSource
import app.moneta.core.budget.ReferenceEnvelope
import app.moneta.core.budget.date
import app.moneta.core.designsystem.mapping.CategoryVisual
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.Account
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.feature.budget.ui.titleOf

/**
 * Maps a budget snapshot and the reference data around it (categories, accounts, the month's
 * operations, payees, recurring operations) into the state the budget screens show.
 *
 * Envelopes keep the snapshot's order; they are grouped under their top-level category, and a
 * parent's own envelope joins its group's rows only while it holds money.
 */
internal object BudgetUiMapper {

    /**
     * NO_CATEGORY names the uncategorized envelope and its lookup entry; UNKNOWN_CATEGORY is used
     * when an envelope's or group's id is missing from the supplied categories.
     */
    private const val NO_CATEGORY = "Без категории"
    private const val UNKNOWN_CATEGORY = "Категория"

    /**
     * The defaulted lists may be left out; the note maps are then empty, so expected rows get no
     * payee, comment or account subtitle.
     */
    fun budget(
        snapshot: BudgetSnapshot,
        allCategories: List<Category>,
        allAccounts: List<Account>,
        operationsInMonth: List<Operation> = emptyList(),
        allPayees: List<Payee> = emptyList(),
        recurringOperations: List<RecurringOperation> = emptyList(),
    ): BudgetUiState {
        // A NotConfigured snapshot returns at once with its missing-setting flags, so everything
        // below runs only for Ready.
        val ready = when (snapshot) {
            is BudgetSnapshot.NotConfigured ->
                return BudgetUiState.NotConfigured(snapshot.missingMainCurrency, snapshot.missingStartMonth)
            is BudgetSnapshot.Ready -> snapshot
        }
        val month = ready.month
        // With duplicate ids, associateBy keeps the last category.
        val byId = allCategories.associateBy { it.id }
        // Used only by noteOf to resolve payee ids into names.
        val payeeNames = allPayees.associate { it.id to it.name }
        // The UNCATEGORIZED pair is added after the list, so it replaces any listed category with
        // that id. Recurring rules pass no original payee, so an unknown payee id leaves their
        // payee null.
        val names = BudgetNames(
            categories = allCategories.associate { it.id to it.name } + (CategoryId.UNCATEGORIZED to NO_CATEGORY),
            accounts = allAccounts.associate { it.id to it.name },
            operations = operationsInMonth.associate { it.id to noteOf(it.details, it.comment, payeeNames, it.originalPayee) },
            recurring = recurringOperations.associate { it.id to noteOf(it.details, it.comment, payeeNames, null) },
        )
        // Each branch calls the envelopeUi overload for its own envelope type; both keep the
        // snapshot's order.
        val envelopes = when (month) {
            is BudgetMonth.Active -> month.envelopes.map { envelopeUi(it, byId) }
            is BudgetMonth.BeforeStart -> month.envelopes.map { envelopeUi(it, byId) }
        }
        // Months before the start have no free figure, which also leaves expected null below.
        val free = (month as? BudgetMonth.Active)?.free
        return BudgetUiState.Ready(
            month = month.month,
            startMonth = month.startMonth,
            mainCurrency = month.mainCurrency,
            isBeforeStart = month is BudgetMonth.BeforeStart,
            free = free,
            groups = groupsOf(envelopes, byId),
            envelopes = envelopes,
            warnings = month.warnings,
            names = names,
            // Expected income is shown only beside a free figure.
            expected = free?.let { expectedOf(ready.expectedIncome, it.total, byId, names) },
        )
    }

    /**
     * The whole budget is mapped again and the first envelope with this category id is taken; no
     * match gives CategoryNotFound.
     */
    fun envelope(
        snapshot: BudgetSnapshot,
        categoryId: CategoryId,
        categories: List<Category>,
        accounts: List<Account>,
        operations: List<Operation>,
        payees: List<Payee>,
        recurring: List<RecurringOperation>,
    ): EnvelopeUiState = when (val budget = budget(snapshot, categories, accounts, operations, payees, recurring)) {
        BudgetUiState.Loading -> EnvelopeUiState.Loading
        is BudgetUiState.NotConfigured ->
            EnvelopeUiState.NotConfigured(budget.missingMainCurrency, budget.missingStartMonth)
        is BudgetUiState.Ready ->
            budget.envelopes.find { it.categoryId == categoryId }
                ?.let {
                    EnvelopeUiState.Ready(
                        month = budget.month,
                        mainCurrency = budget.mainCurrency,
                        isBeforeStart = budget.isBeforeStart,
                        envelope = it,
                        warnings = budget.warnings,
                        names = budget.names,
                    )
                }
                ?: EnvelopeUiState.CategoryNotFound
    }

    /**
     * An expected figure without lines is dropped, and expectedExceedsAvailable is then forced
     * false, so the flag never shows without the figure it compares.
     */
    private fun envelopeUi(envelope: Envelope, byId: Map<CategoryId, Category>): EnvelopeUi {
        // Empty carryover and expected figures are left out, so the sheets show no zero rows.
        val expected = envelope.expected.takeIf { it.lines.isNotEmpty() }
        // Calls the shared builder, as the reference overload does.
        return envelopeUi(
            categoryId = envelope.categoryId,
            byId = byId,
            carryover = envelope.carryover.takeIf { it.lines.isNotEmpty() },
            allocated = envelope.allocated,
            activity = envelope.activity,
            available = envelope.available,
            expected = expected,
            isOverspent = envelope.isOverspent(),
            expectedExceedsAvailable = expected != null && envelope.expectedExceedsAvailable,
        )
    }

    /** Months before the start have no carryover, balance or expectation. */
    private fun envelopeUi(envelope: ReferenceEnvelope, byId: Map<CategoryId, Category>): EnvelopeUi =
        envelopeUi(
            categoryId = envelope.categoryId,
            byId = byId,
            carryover = null,
            allocated = envelope.allocated,
            activity = envelope.activity,
            available = null,
            expected = null,
            isOverspent = false,
            expectedExceedsAvailable = false,
        )

    /**
     * Shared by both overloads so names, parents, flags and avatars are derived one way.
     */
    private fun envelopeUi(
        categoryId: CategoryId,
        byId: Map<CategoryId, Category>,
        carryover: Figure?,
        allocated: Figure,
        activity: Figure,
        available: Figure?,
        expected: Figure?,
        isOverspent: Boolean,
        expectedExceedsAvailable: Boolean,
    ): EnvelopeUi {
        // Null when the id is missing from the supplied categories; name, parent, archived flag
        // and avatar then fall back.
        val category = byId[categoryId]
        // Checked before the lookup, so the uncategorized envelope is always named NO_CATEGORY
        // even if byId holds that id.
        val uncategorized = categoryId == CategoryId.UNCATEGORIZED
        // A parent id absent from byId is dropped, making the envelope a group root of its own.
        // archived is true only for a known, archived category.
        return EnvelopeUi(
            categoryId = categoryId,
            name = if (uncategorized) NO_CATEGORY else category?.name ?: UNKNOWN_CATEGORY,
            parentId = category?.parentId?.takeIf { it in byId },
            archived = category?.archived == true,
            isUncategorized = uncategorized,
            carryover = carryover,
            allocated = allocated,
            activity = activity,
            available = available,
            expected = expected,
            isOverspent = isOverspent,
            expectedExceedsAvailable = expectedExceedsAvailable,
            // Uncategorized and unknown categories get the graphite "help" avatar.
            visual = category?.takeUnless { uncategorized }?.let { categoryVisualOf(it, byId) }
                ?: CategoryVisual("help", CategoryColor.Graphite),
        )
    }

    /** One group per top-level category, in the order its first envelope comes. */
    private fun groupsOf(envelopes: List<EnvelopeUi>, byId: Map<CategoryId, Category>): List<EnvelopeGroupUi> =
        envelopes.groupBy { it.parentId ?: it.categoryId }.map { (rootId, members) ->
            val children = members.filter { it.categoryId != rootId }
            // Null when the parent has no envelope of its own; the group name then comes from
            // byId.
            val own = members.firstOrNull { it.categoryId == rootId }
            // groupBy keeps first-appearance order. Example: Food, Groceries (parent Food), Rent
            // gives a Food group with children [Groceries] and a Rent group with none.
            val rows = if (children.isEmpty()) {
                // Without children the group lists its members as they are, so a childless
                // envelope shows whether or not it holds money.
                members
            } else {
                // The parent's own envelope goes first, ahead of its children, and only when
                // holdsMoney is true.
                listOfNotNull(own?.takeIf(::holdsMoney)) + children
            }
            // hasSubcategories follows children, not rows, so a group whose parent row was dropped
            // still counts as having them.
            EnvelopeGroupUi(
                categoryId = rootId,
                name = own?.name ?: byId[rootId]?.name ?: UNKNOWN_CATEGORY,
                envelopes = rows,
                hasSubcategories = children.isNotEmpty(),
            )
        }

    /**
     * True when any figure is non-zero, negative ones included; missing carryover or available
     * counts as zero.
     */
    private fun holdsMoney(envelope: EnvelopeUi): Boolean =
        !envelope.allocated.total.isZero || !envelope.activity.total.isZero ||
            envelope.carryover?.total?.isZero == false || envelope.available?.total?.isZero == false

    /**
     * Returns null when the income has no total; otherwise one row per item in order, plus free
     * money after the income arrives.
     */
    private fun expectedOf(
        income: ExpectedIncome,
        free: Money,
        byId: Map<CategoryId, Category>,
        names: BudgetNames,
    ): ExpectedIncomeUi? {
        // A null total means no expected-income block at all, even if items exist.
        val total = income.total ?: return null
        // Each row gets the id of its source, either the operation or the recurring rule, through
        // copy.
        val rows = income.items.map { item ->
            when (val source = item.source) {
                is InflowSource.FromOperation -> expectedRow(
                    details = source.operation.details,
                    note = names.operations[source.operation.id],
                    byId = byId,
                    names = names,
                    item = item,
                ).copy(operationId = source.operation.id)
                is InflowSource.FromRecurring -> expectedRow(
                    details = source.rule.details,
                    note = names.recurring[source.rule.id],
                    byId = byId,
                    names = names,
                    item = item,
                ).copy(recurringId = source.rule.id)
            }
        }
        // Example in minor units: free −3000 and total 5000 give freeAfter 2000.
        val freeAfter = free + total
        // The total is reported as is; freeAfter is what the verdict is judged on.
        return ExpectedIncomeUi(
            total = total,
            rows = rows,
            freeAfter = freeAfter,
            // A verdict is given only while more is allocated than there is.
            verdict = when {
                // free ≥ 0 gives no verdict, whatever the income.
                free.amountMinor >= 0L -> null
                // With free −3000: a total of 5000 gives Covers; a total of 1000 gives freeAfter
                // −2000 and Short(−2000).
                freeAfter.amountMinor >= 0L -> ExpectedVerdict.Covers
                else -> ExpectedVerdict.Short(freeAfter)
            },
        )
    }

    /** The row of one expected inflow; the caller adds the operation or recurring id. */
    private fun expectedRow(
        details: OperationDetails,
        note: OperationNote?,
        byId: Map<CategoryId, Category>,
        names: BudgetNames,
        item: ExpectedInflow,
    ): ExpectedRowUi {
        // Each details kind has its own category field; for transfers and debts it affects only
        // the title, since their icon is chosen by kind.
        val categoryId = categoryOf(details)
        // incoming = true, since every row here is money arriving.
        val title = titleOf(details.kind, categoryId, note, names, incoming = true)
        // The income lands on the transfer's receiving side, otherwise on the operation's account.
        val accountId = (details as? OperationDetails.Transfer)?.toAccountId ?: note?.accountId
        // Transfers and debts get fixed icons. Other rows use their category's icon, or "payments"
        // when the category is null or unknown.
        val icon = when (details) {
            is OperationDetails.Transfer -> "currency_exchange"
            is OperationDetails.Debt -> "handshake"
            else -> categoryId?.let { byId[it] }?.let { categoryVisualOf(it, byId).icon } ?: "payments"
        }
        // operationId starts null; expectedOf fills in the operation or recurring id.
        return ExpectedRowUi(
            operationId = null,
            title = title,
            subtitle = accountId?.let { names.accounts[it] }.orEmpty(),
            icon = icon,
            date = item.date,
            amount = item.line.amount,
            // A payee's name is a proper name and keeps its capital letter.
            titleIsPhrase = title != note?.payee,
            overdue = item.due,
        )
    }

    /**
     * Reads the category id from whichever details kind is given; the result may be null.
     */
    private fun categoryOf(details: OperationDetails): CategoryId? = when (details) {
        is OperationDetails.Expense -> details.categoryId
        is OperationDetails.Income -> details.categoryId
        is OperationDetails.Transfer -> details.categoryId
        is OperationDetails.Debt -> details.categoryId
    }

    /** Payee, comment, transfer sides, purchase amount and account of one operation or rule. */
    private fun noteOf(
        details: OperationDetails,
        comment: String?,
        payeeNames: Map<PayeeId, String>,
        originalPayee: String?,
    ): OperationNote = when (details) {
        is OperationDetails.Expense -> OperationNote(
            payee = details.payeeId?.let { payeeNames[it] } ?: originalPayee,
            comment = comment,
            transferFrom = null,
            transferTo = null,
            purchase = details.original,
            accountId = details.accountId,
        )
        is OperationDetails.Income -> OperationNote(
            payee = details.payeeId?.let { payeeNames[it] } ?: originalPayee,
            comment = comment,
            transferFrom = null,
            transferTo = null,
            purchase = details.original,
            accountId = details.accountId,
        )
        is OperationDetails.Transfer -> OperationNote(
            payee = originalPayee,
            comment = comment,
            transferFrom = details.fromAccountId,
            transferTo = details.toAccountId,
            accountId = details.fromAccountId,
        )
        is OperationDetails.Debt -> OperationNote(
            payee = payeeNames[details.counterpartyId] ?: originalPayee,
            comment = comment,
            transferFrom = null,
            transferTo = null,
            accountId = details.accountId,
        )
    }
}
