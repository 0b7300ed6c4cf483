/*
 * Turns domain operations plus account, category, payee and tag lists into display rows for the
 * operation feed and for the planned-operations list. Both public entry points first build a
 * Context that indexes the lookup lists by id, then pass each operation through row, which
 * branches on the operation's details type to fill in title, subtitle, avatar, amounts and tags.
 * map groups the rows into days with a header, while planned sorts them by date and reduces each
 * one to a PlannedOperation. Nothing here holds state between calls, so every call rebuilds its
 * own lookup maps.
 */
package app.moneta.feature.operations.feed

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.component.TagLabel
import app.moneta.core.designsystem.component.iconName
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.mapping.categoryPath
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.mapping.tagColorOf
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.tag.Tag
import app.moneta.core.model.tag.TagId
import app.moneta.core.rates.Conversion
import app.moneta.feature.operations.entry.logic.TransferRate
import kotlinx.datetime.LocalDate

/**
 * Чистый маппер: домен → строки ленты, без Compose/Android.
 * Вид суммы отдаёт [FeedRow.amountKind].
 */
object FeedMapper {

    /**
     * Days come out in the order their dates first appear in operations, and rows within a day
     * keep input order, because groupBy does no sorting; any ordering must already be present in
     * the input.
     */
    fun map(
        operations: List<Operation>,
        accounts: List<Account>,
        categories: List<Category>,
        payees: List<Payee>,
        tags: List<Tag>,
        mainCurrency: CurrencyCode?,
        rates: ((Money, CurrencyCode, LocalDate) -> Conversion)?,
        today: LocalDate,
    ): List<FeedDay> {
        // Build the lookup maps once per call so that row does id lookups in maps rather than
        // scanning the lists for every operation.
        val ctx = Context.of(accounts, categories, payees, tags, mainCurrency, rates)
        return operations.groupBy { it.date }.map { (date, dayOps) ->
            FeedDay(
                date = date,
                header = RuDates.dayHeader(date, today),
                rows = dayOps.map { row(it, ctx) },
            )
        }
    }

    /** Плановые операции, отсортированные по дате, с короткой подписью даты. */
    fun planned(
        operations: List<Operation>,
        accounts: List<Account>,
        categories: List<Category>,
        payees: List<Payee>,
        tags: List<Tag>,
        today: LocalDate,
    ): List<PlannedOperation> {
        // With no main currency and no rates, Context.converted always returns null here, which is
        // fine because PlannedOperation never reads the converted secondary amount.
        val ctx = Context.of(accounts, categories, payees, tags, null, null)
        // sortedBy is stable, so planned operations sharing a date keep their input order.
        return operations.sortedBy { it.date }.map { op ->
            val r = row(op, ctx)
            // amount takes accountAmount, so an expense or income that has an original amount
            // shows that original rather than the sum charged to the account.
            PlannedOperation(
                id = op.id.toString(),
                date = op.date,
                title = r.title,
                subtitle = r.subtitle,
                icon = r.avatar.iconName,
                badge = RuDates.shortDate(op.date, today),
                amount = r.accountAmount,
                amountKind = r.amountKind,
                operationId = op.id,
            )
        }
    }

    /**
     * Turns one operation into a FeedRow; missing accounts, categories or payees fall back to
     * placeholder text, a placeholder currency or a help avatar instead of failing.
     */
    private fun row(op: Operation, ctx: Context): FeedRow {
        // Tag ids with no matching tag are silently dropped, and the remaining labels are ordered
        // by name.
        val tagsForRow = op.tagIds.mapNotNull { ctx.tags[it] }
            .sortedBy { it.name }
            .map { TagLabel(it.name, tagColorOf(it.id.value)) }
        // Any non-null recurring id marks the row as regular, which adds the "регулярная" subtitle
        // part and the repeat icon in every branch.
        val recurring = op.recurringOperationId != null
        val comment = op.comment

        return when (val details = op.details) {
            is OperationDetails.Expense -> {
                // If the account is not in the list, the amount is built in the placeholder
                // currency so the row still renders.
                val accountCurrency = ctx.accounts[details.accountId]?.currency ?: UNKNOWN_CURRENCY
                val paid = Money(details.amountMinor, accountCurrency)
                val category = details.categoryId?.let { ctx.categories[it] }
                // With an original amount, the row shows it first and the charged amount second
                // with "→", for example an original of 10.00 USD paid as 900.00 RUB gives 10.00
                // USD then "→ 900.00 RUB"; with no original, the secondary is the main-currency
                // estimate with "≈", or null.
                FeedRow(
                    operationId = op.id,
                    title = category?.let { categoryPath(it, ctx.categories) } ?: NO_CATEGORY,
                    subtitle = subtitle(
                        if (recurring) "регулярная" else null,
                        details.payeeId?.let { ctx.payees[it]?.name },
                        ctx.accountName(details.accountId),
                        comment,
                    ),
                    subtitleIcon = if (recurring) "event_repeat" else null,
                    avatar = avatar(category, ctx.categories),
                    accountAmount = details.original ?: paid,
                    amount = paid,
                    amountKind = AmountKind.Expense,
                    secondary = if (details.original != null) paid else ctx.converted(paid, op.date),
                    secondaryPrefix = if (details.original != null) "→" else "≈",
                    tags = tagsForRow,
                )
            }

            is OperationDetails.Income -> {
                val accountCurrency = ctx.accounts[details.accountId]?.currency ?: UNKNOWN_CURRENCY
                val received = Money(details.amountMinor, accountCurrency)
                val category = details.categoryId?.let { ctx.categories[it] }
                // An income booked to an expense category counts as a return: the title gets " ·
                // возврат", the subtitle names the envelope and the icon becomes "undo".
                val isReturn = category?.kind == CategoryKind.EXPENSE
                FeedRow(
                    operationId = op.id,
                    title = (category?.let { categoryPath(it, ctx.categories) } ?: NO_CATEGORY) +
                        if (isReturn) " · возврат" else "",
                    subtitle = subtitle(
                        if (recurring) "регулярная" else null,
                        details.payeeId?.let { ctx.payees[it]?.name },
                        ctx.accountName(details.accountId),
                        comment,
                        category?.takeIf { isReturn }?.let { "в конверт «${it.name}»" },
                    ),
                    subtitleIcon = when {
                        // The return icon takes priority, so a recurring return shows "undo"
                        // rather than the repeat icon.
                        isReturn -> "undo"
                        recurring -> "event_repeat"
                        else -> null
                    },
                    avatar = avatar(category, ctx.categories),
                    accountAmount = details.original ?: received,
                    amount = received,
                    amountKind = AmountKind.Income,
                    secondary = if (details.original != null) received else ctx.converted(received, op.date),
                    secondaryPrefix = if (details.original != null) "→" else "≈",
                    tags = tagsForRow,
                )
            }

            is OperationDetails.Transfer -> {
                // If both accounts are missing, both sides get the placeholder currency, so cross
                // stays false and no rate or secondary amount is shown.
                val fromCurrency = ctx.accounts[details.fromAccountId]?.currency ?: UNKNOWN_CURRENCY
                val toCurrency = ctx.accounts[details.toAccountId]?.currency ?: UNKNOWN_CURRENCY
                val from = Money(details.fromAmountMinor, fromCurrency)
                val to = Money(details.toAmountMinor, toCurrency)
                // Only a cross-currency transfer gets a rate in the subtitle and the received
                // amount as its secondary; TransferRate.number may give null, in which case the
                // rate part is left out.
                val cross = from.currency != to.currency
                val category = details.categoryId?.let { ctx.categories[it] }
                FeedRow(
                    operationId = op.id,
                    title = "${ctx.accountName(details.fromAccountId)} → ${ctx.accountName(details.toAccountId)}",
                    subtitle = subtitle(
                        if (recurring) "регулярная" else null,
                        if (cross) TransferRate.number(from, to)?.let { "курс $it" } else null,
                        category?.let { categoryPath(it, ctx.categories) },
                        comment,
                    ),
                    subtitleIcon = if (recurring) "event_repeat" else null,
                    avatar = OperationAvatar.Transfer,
                    accountAmount = from,
                    amount = from,
                    amountKind = AmountKind.Transfer,
                    secondary = if (cross) to else null,
                    secondaryPrefix = "→",
                    tags = tagsForRow,
                )
            }

            is OperationDetails.Debt -> {
                // A debt row never has a converted secondary amount, so its "≈" prefix is set but
                // never paired with a value.
                val accountCurrency = ctx.accounts[details.accountId]?.currency ?: UNKNOWN_CURRENCY
                val amount = Money(details.amountMinor, accountCurrency)
                val debtDirection = details.direction
                // An unknown counterparty shortens the title to plain "Долг".
                val counterparty = ctx.payees[details.counterpartyId]?.name
                val title = counterparty?.let { "Долг · $it" } ?: "Долг"
                FeedRow(
                    operationId = op.id,
                    title = title,
                    subtitle = subtitle(
                        if (recurring) "регулярная" else null,
                        ctx.accountName(details.accountId),
                        comment,
                    ),
                    subtitleIcon = if (recurring) "event_repeat" else null,
                    avatar = OperationAvatar.Category("handshake", CategoryColor.Graphite),
                    accountAmount = amount,
                    amount = amount,
                    amountKind = if (debtDirection == DebtDirection.GIVEN) AmountKind.Expense else AmountKind.Income,
                    secondary = null,
                    secondaryPrefix = "≈",
                    tags = tagsForRow,
                )
            }
        }
    }

    /**
     * Falls back to the "help" icon in Graphite whenever there is no category or categoryVisualOf
     * gives no visual for it.
     */
    private fun avatar(category: Category?, byId: Map<CategoryId, Category>): OperationAvatar.Category {
        val visual = category?.let { categoryVisualOf(it, byId) }
        return if (visual != null) OperationAvatar.Category(visual.icon, visual.color)
        else OperationAvatar.Category("help", CategoryColor.Graphite)
    }

    /**
     * Null and blank parts are dropped before joining, so ("регулярная", null, "Карта", "")
     * becomes "регулярная · Карта", and all-empty input gives an empty string.
     */
    private fun subtitle(vararg parts: String?): String =
        parts.filter { !it.isNullOrBlank() }.joinToString(SEPARATOR)

    /**
     * Holds the id-indexed lookups and the optional currency-conversion setup shared by every row
     * built in one call.
     */
    private class Context(
        val accounts: Map<AccountId, Account>,
        val categories: Map<CategoryId, Category>,
        val payees: Map<PayeeId, Payee>,
        val tags: Map<TagId, Tag>,
        val mainCurrency: CurrencyCode?,
        val rates: ((Money, CurrencyCode, LocalDate) -> Conversion)?,
    ) {
        // A missing account shows as the dash placeholder.
        fun accountName(id: AccountId): String = accounts[id]?.name ?: UNKNOWN

        // Returns null, meaning no estimate is shown, when there is no main currency, no rates
        // function, the amount is already in the main currency, or the conversion result is not
        // Converted.
        fun converted(money: Money, date: LocalDate): Money? {
            val main = mainCurrency ?: return null
            val convert = rates ?: return null
            if (money.currency == main) return null
            return (convert(money, main, date) as? Conversion.Converted)?.result
        }

        companion object {
            /**
             * associateBy keeps the last element for a repeated id, so duplicates in the input
             * lists silently overwrite earlier entries.
             */
            fun of(
                accounts: List<Account>,
                categories: List<Category>,
                payees: List<Payee>,
                tags: List<Tag>,
                mainCurrency: CurrencyCode?,
                rates: ((Money, CurrencyCode, LocalDate) -> Conversion)?,
            ) = Context(
                accounts = accounts.associateBy { it.id },
                categories = categories.associateBy { it.id },
                payees = payees.associateBy { it.id },
                tags = tags.associateBy { it.id },
                mainCurrency = mainCurrency,
                rates = rates,
            )
        }
    }

    /**
     * Title used for expenses and incomes whose category id is null or not found.
     */
    private const val NO_CATEGORY = "Без категории"
    private const val UNKNOWN = "—"
    private const val SEPARATOR = " · "
    /**
     * Placeholder currency given to amounts whose account cannot be found.
     */
    private val UNKNOWN_CURRENCY = CurrencyCode("XXX")
}
