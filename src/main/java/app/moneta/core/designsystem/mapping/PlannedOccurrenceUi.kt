/*
 * Turns one occurrence of a recurring rule into either a list row or a bottom-sheet model,
 * resolving account, category and payee ids through a PlannedLookup. Both row and sheet first call
 * shape, which switches over the transfer, expense, income and debt details and returns null when
 * a required account is missing; that null passes straight through, so the occurrence is simply
 * not shown. row adds a badge and an actionable flag based on whether the occurrence is due
 * relative to today, while sheet adds detail lines, the schedule text and an explanatory hint.
 * Subtitles are built by join, which drops null or blank parts, and unless hides an account name
 * on that account's own screen.
 */
package app.moneta.core.designsystem.mapping

import app.moneta.core.designsystem.component.AmountKind
import app.moneta.core.designsystem.component.OperationAvatar
import app.moneta.core.designsystem.component.iconName
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.RecurrenceText
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.recurring.PlannedOccurrence
import kotlinx.datetime.LocalDate

/**
 * Отображение плановых операций: вхождение [PlannedOccurrence] правила превращается в строку
 * списка или в шторку. Детали правила бывают расходом, доходом, переводом и долгом.
 * Справочники (счета, категории, контрагенты) берутся из [PlannedLookup]; если нужного счёта
 * там нет, вхождение не показывается (возвращается `null`).
 */
object PlannedOccurrenceUi {

    /**
     * Title used for expense and income when the category id is null or not present in the lookup;
     * the occurrence is still shown.
     */
    private const val NO_CATEGORY = "Без категории"
    /**
     * Shared by join for subtitle parts and by sheet to glue the recurrence description to its
     * ending text.
     */
    private const val SEPARATOR = " · "

    /**
     * Строка списка или null, если счёт правила не найден. [forAccount] задаёт экран счёта:
     * тогда вместо частоты показывается короткая дата, имя этого счёта не дублируется
     * в подзаголовке, а для входящего перевода берётся сумма зачисления.
     */
    fun row(
        occurrence: PlannedOccurrence,
        today: LocalDate,
        lookup: PlannedLookup,
        forAccount: AccountId? = null,
    ): PlannedRowUi? {
        val rule = occurrence.rule
        // A null shape means a needed account is absent from the lookup, so no row is produced for
        // this occurrence.
        val shape = shape(rule.details, rule.comment, lookup, forAccount) ?: return null
        // Computed once so the badge choice and the actionable flag always agree.
        val due = occurrence.isDue(today)
        return PlannedRowUi(
            key = occurrence.key,
            title = shape.title,
            subtitle = shape.subtitle,
            icon = shape.avatar.iconName,
            amount = shape.amount,
            amountKind = shape.kind,
            date = occurrence.date,
            badge = when {
                // Badge priority is due first, then the short date on an account screen, then
                // frequency; a due occurrence viewed on an account screen therefore shows the due
                // badge, not the date.
                due -> RecurrenceText.dueBadge(occurrence.date, today)
                forAccount != null -> RuDates.shortDate(occurrence.date, today)
                else -> RecurrenceText.frequencyBadge(rule.rule)
            },
            actionable = due
        )
    }

    /**
     * Шторка планового вхождения: дата, счета, контрагент, расписание и пояснение,
     * или null, если счёт правила не найден.
     */
    fun sheet(occurrence: PlannedOccurrence, lookup: PlannedLookup): PlannedSheetUi? {
        val rule = occurrence.rule
        val details = rule.details
        // forAccount is null here, so a transfer always shows the source amount. A non-null shape
        // also guarantees that the accounts read with getValue below exist, because shape checks
        // the same ids.
        val shape = shape(details, rule.comment, lookup, null) ?: return null

        // The date line always comes first, followed by account lines and then an optional payee
        // line, depending on the detail kind.
        val lines = buildList {
            add(
                PlannedSheetLine(
                    "event",
                    "Дата",
                    "по правилу",
                    RuDates.dayWithWeekday(occurrence.date)
                )
            )
            when (details) {
                is OperationDetails.Transfer -> {
                    // Both transfer accounts were checked in shape, so getValue cannot fail for
                    // either id.
                    add(
                        PlannedSheetLine(
                            "credit_card",
                            "Со счёта",
                            null,
                            lookup.accounts.getValue(details.fromAccountId).name
                        )
                    )
                    add(
                        PlannedSheetLine(
                            "credit_card",
                            "На счёт",
                            null,
                            lookup.accounts.getValue(details.toAccountId).name
                        )
                    )
                }

                is OperationDetails.Expense -> {
                    add(
                        PlannedSheetLine(
                            "credit_card",
                            "Счёт",
                            null,
                            lookup.accounts.getValue(details.accountId).name
                        )
                    )
                    // The payee line appears only when payeeId is set and found; an unknown payee
                    // is silently omitted, unlike a missing account, which drops the whole sheet.
                    details.payeeId?.let { lookup.payees[it] }?.let { p ->
                        add(
                            PlannedSheetLine(
                                "storefront",
                                "Получатель",
                                null,
                                p.name
                            )
                        )
                    }
                }

                is OperationDetails.Income -> {
                    add(
                        PlannedSheetLine(
                            "credit_card",
                            "Счёт",
                            null,
                            lookup.accounts.getValue(details.accountId).name
                        )
                    )
                    // Same rule as for expenses, but the payee is labelled as the sender.
                    details.payeeId?.let { lookup.payees[it] }?.let { p ->
                        add(
                            PlannedSheetLine(
                                "storefront",
                                "Отправитель",
                                null,
                                p.name
                            )
                        )
                    }
                }

                is OperationDetails.Debt -> {
                    add(
                        PlannedSheetLine(
                            "credit_card",
                            "Счёт",
                            null,
                            lookup.accounts.getValue(details.accountId).name
                        )
                    )
                    // counterpartyId is looked up directly; if the lookup lacks it, the
                    // counterparty line is omitted while the sheet is still built.
                    lookup.payees[details.counterpartyId]?.let { p ->
                        add(
                            PlannedSheetLine(
                                "storefront",
                                "Контрагент",
                                null,
                                p.name
                            )
                        )
                    }
                }
            }
        }

        // The shape's subtitle is not used in the sheet; the lines above carry that information
        // instead.
        return PlannedSheetUi(
            title = shape.title,
            icon = shape.avatar.iconName,
            amount = shape.amount,
            amountKind = shape.kind,
            lines = lines,
            ruleText = RecurrenceText.describe(rule.rule) + SEPARATOR + RecurrenceText.ending(rule.rule),
            hint = hint(details, lookup)
        )
    }

    /** Общая часть строки и шторки: заголовок, подзаголовок, аватар, сумма и её вид. */
    private class Shape(
        val title: String,
        val subtitle: String,
        val avatar: OperationAvatar,
        val amount: Money,
        val kind: AmountKind,
    )

    /** Разворачивает детали правила в [Shape]; null, если нужный счёт не найден. */
    private fun shape(
        details: OperationDetails,
        comment: String?,
        lookup: PlannedLookup,
        forAccount: AccountId?,
    ): Shape? = when (details) {
        is OperationDetails.Transfer -> {
            // Either end of the transfer being unknown makes the whole shape null.
            val from = lookup.accounts[details.fromAccountId]
            val to = lookup.accounts[details.toAccountId]
            if (from == null || to == null) {
                null
            } else {
                // On the destination account's screen, the credited amount is shown in the
                // destination currency; otherwise the sent amount is shown in the source currency.
                // Example: fromAmountMinor 500000 and toAmountMinor 5000 give 5000 in to.currency
                // when forAccount equals toAccountId, and 500000 in from.currency when forAccount
                // is null or the source account.
                val shown = if (forAccount == details.toAccountId) {
                    Money(details.toAmountMinor, to.currency)
                } else {
                    Money(details.fromAmountMinor, from.currency)
                }
                // The title already names both accounts, so the subtitle holds only the category
                // path, if found, and the comment.
                Shape(
                    title = "${from.name} → ${to.name}",
                    subtitle = join(
                        details.categoryId?.let { lookup.categories[it] }
                            ?.let { categoryPath(it, lookup.categories) },
                        comment
                    ),
                    avatar = OperationAvatar.Transfer,
                    amount = shown,
                    kind = AmountKind.Transfer
                )
            }
        }

        is OperationDetails.Expense -> {
            // Only the account is mandatory; a missing category falls back to NO_CATEGORY and the
            // help avatar.
            val account = lookup.accounts[details.accountId]
            val category = details.categoryId?.let { lookup.categories[it] }
            if (account == null) {
                null
            } else {
                // The subtitle order is payee, then account (hidden when it equals forAccount),
                // then comment; each missing part is dropped by join.
                Shape(
                    title = category?.let { categoryPath(it, lookup.categories) } ?: NO_CATEGORY,
                    subtitle = join(
                        details.payeeId?.let { lookup.payees[it] }?.name,
                        account.name.unless(account.id == forAccount),
                        comment
                    ),
                    avatar = avatar(category, lookup.categories),
                    amount = Money(details.amountMinor, account.currency),
                    kind = AmountKind.Expense
                )
            }
        }

        is OperationDetails.Income -> {
            // Mirrors the expense branch; only the amount kind differs.
            val account = lookup.accounts[details.accountId]
            val category = details.categoryId?.let { lookup.categories[it] }
            if (account == null) {
                null
            } else {
                Shape(
                    title = category?.let { categoryPath(it, lookup.categories) } ?: NO_CATEGORY,
                    subtitle = join(
                        details.payeeId?.let { lookup.payees[it] }?.name,
                        account.name.unless(account.id == forAccount),
                        comment
                    ),
                    avatar = avatar(category, lookup.categories),
                    amount = Money(details.amountMinor, account.currency),
                    kind = AmountKind.Income
                )
            }
        }

        is OperationDetails.Debt -> {
            // This returns null from shape itself, so an unknown account drops a debt occurrence
            // like the other kinds.
            val account = lookup.accounts[details.accountId] ?: return null
            // An unknown counterparty leaves the title as just «Долг» instead of failing.
            val with = lookup.payees[details.counterpartyId]?.name
            Shape(
                title = if (with != null) "Долг · $with" else "Долг",
                subtitle = join(account.name.unless(account.id == forAccount), comment),
                avatar = HANDSHAKE,
                amount = Money(details.amountMinor, account.currency),
                kind = if (details.direction == DebtDirection.GIVEN) {
                    AmountKind.Expense
                } else {
                    AmountKind.Income
                }
            )
        }
    }

    /**
     * Пояснение в шторке. Для расхода с категорией на счёте в бюджете добавляется,
     * что ожидаемая сумма видна у конверта категории.
     */
    private fun hint(details: OperationDetails, lookup: PlannedLookup): String {
        // Returned for every non-expense, for a missing account or category, and for an account
        // outside the budget.
        val plain = "Пока не проведена, баланс счёта и бюджет не меняются."
        val operation = details as? OperationDetails.Expense ?: return plain
        val account = lookup.accounts[operation.accountId] ?: return plain
        // A category is required because the extended hint names its envelope.
        val category = operation.categoryId?.let { lookup.categories[it] } ?: return plain
        // The envelope note applies only to accounts with inBudget set.
        if (!account.inBudget) return plain
        // Formatted with AmountSign.None, so the expected amount appears without a sign.
        val expected = formatAmount(Money(operation.amountMinor, account.currency), AmountSign.None)
        return "Пока не проведена, баланс счёта и бюджет не меняются. " +
            "У конверта «${category.name}» она видна справочно: «ожидается $expected»."
    }

    /** Аватар категории; без категории — нейтральный значок «help». */
    private fun avatar(
        category: Category?,
        byId: Map<CategoryId, Category>,
    ): OperationAvatar.Category = if (category == null) {
        // Fallback used when the expense or income has no resolvable category.
        OperationAvatar.Category("help", CategoryColor.Graphite)
    } else {
        // The icon and colour are resolved by categoryVisualOf with the whole category map, not
        // just this category.
        val v = categoryVisualOf(category, byId)
        OperationAvatar.Category(v.icon, v.color)
    }

    /** Непустые части через « · » (отсутствующие счёт/категория/коммент убираются). */
    private fun join(vararg parts: String?): String =
        parts.filterNot { it.isNullOrBlank() }.joinToString(SEPARATOR)

    /** Счёт для подзаголовка - лишь когда проводка не на текущем счёте (иначе дублирует заголовок). */
    private fun String.unless(condition: Boolean): String? = if (condition) null else this

    /** Аватар долга. */
    private val HANDSHAKE = OperationAvatar.Category("handshake", CategoryColor.Graphite)
}
