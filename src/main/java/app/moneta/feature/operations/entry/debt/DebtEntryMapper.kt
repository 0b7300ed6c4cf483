/*
 * Turns a debt draft and the loaded accounts, operations, payees and categories into the `Ready`
 * state of the debt screen. `ready` is the entry point. It finds the selected account and its
 * currency, then computes the person's saldo through `DebtLedger`. From the draft kind and the
 * sign of that saldo it derives the money direction. The amount field, hint, person and account
 * chips, envelope picker or free note, and the planned-post row are then built from these values.
 * The object holds no state, so every result depends only on the arguments.
 */
package app.moneta.feature.operations.entry.debt

import app.moneta.core.designsystem.component.AmountFieldKind
import app.moneta.core.designsystem.component.CategoryPickerItem
import app.moneta.core.designsystem.component.iconName
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.Account
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.debt.DebtLedger
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationId
import app.moneta.core.model.payee.PayeeId
import app.moneta.feature.operations.entry.AccountChipUi
import app.moneta.feature.operations.entry.AmountFieldUi
import app.moneta.feature.operations.entry.EntryUiMapper
import app.moneta.feature.operations.entry.logic.AmountExpression
import app.moneta.feature.operations.entry.logic.AmountResult
import app.moneta.feature.operations.entry.logic.EntryDefaults
import app.moneta.feature.operations.entry.logic.debtAmountDiffers
import kotlinx.datetime.LocalDate

/**
 * Черновик долга и данные → UI-состояние экрана долга. Чистый маппинг: формулировки
 * берутся из [DebtEntryTexts].
 */
internal object DebtEntryMapper {

    /** Сколько конвертов показывать рядом с «Без категории». */
    private const val ENVELOPE_SLOTS = 2
    /**
     * The "none" key used for this item is also the `selectedKey` when the draft has no category,
     * so the two must stay in step.
     */
    private const val NO_CATEGORY_NAME = "Без категории"
    private const val NO_CATEGORY_ICON = "block"
    /**
     * Shown only for in-budget accounts when money is received.
     */
    const val FREE_NOTE = "Придёт в «Свободные для распределения»"

    /** Сальдо человека в валюте счёта (в минорных), 0 без выбранных человека/счёта. */
    fun saldo(
        data: DebtEntryData,
        personId: PayeeId?,
        currency: CurrencyCode?,
        today: LocalDate,
        except: OperationId?,
    ): Long {
        // Without a person or currency there is no ledger to read, so `youOwe` in `ready` becomes
        // false.
        if (personId == null || currency == null) return 0L
        // Dropping the operation being edited gives the saldo as it stood before that operation; a
        // null `except` keeps every operation.
        val ledgerOps = data.operations.filter { except == null || it.id != except }
        // `DebtLedger` needs each account's currency to split a person's debt into per-currency
        // balances.
        val accountCurrency = data.accounts.associate { it.id to it.currency }
        // If the person has no ledger entry, or no balance in this currency, the result is 0.
        return DebtLedger.people(ledgerOps, accountCurrency, data.payees, today)
            .firstOrNull { it.payeeId == personId }
            ?.balances?.firstOrNull { it.currency == currency }
            ?.saldoMinor ?: 0L
    }

    /**
     * Steps run in order: account, then currency, then saldo, then direction, because each depends
     * on the one before it.
     */
    fun ready(
        draft: DebtDraft,
        data: DebtEntryData,
        isEdit: Boolean,
        editId: OperationId?,
        firstPerson: PayeeId?,
        today: LocalDate,
        keypadVisible: Boolean,
        accountsExpanded: Boolean,
        post: DebtPostContext? = null,
    ): DebtEntryUiState.Ready {
        val account = data.accounts.firstOrNull { it.id == draft.accountId }
        val currency = account?.currency
        val saldo = saldo(data, draft.personId, currency, today, editId)
        // A negative saldo is read as the user owing the person; this flips the return segment
        // label and the direction of the return kind.
        val youOwe = saldo < 0
        val direction = draft.kind.direction(youOwe)
        // With no account chosen the expression is evaluated with two minor digits.
        val precision = currency?.let { CurrencyMinorUnits.of(it) } ?: 2
        // Any result that is not a `Value` counts as 0 minor units, so an empty or invalid
        // expression yields no positive amount.
        val minor = draft.amount.evaluate(precision).let { (it as? AmountResult.Value)?.minor ?: 0L }
        // При правке поле суммы показывает сальдо вместе с редактируемой операцией.
        val saldoWithEdited = if (editId != null) saldo(data, draft.personId, currency, today, null) else saldo
        val amountUi = amountField(draft, account, direction, youOwe, saldoWithEdited)
        // In edit mode the hint shows the saldo after this operation. For example, with saldo 1000
        // and a typed 250, GIVEN gives 1250 and any other direction gives 750. A zero amount shows
        // no hint.
        val hint = if (currency == null || draft.personId == null) null
        else if (editId == null) DebtEntryTexts.hint(draft.kind, saldo, minor, currency.value)
        else if (minor > 0) DebtEntryTexts.editHint(
            saldo + if (direction == DebtDirection.GIVEN) minor else -minor,
            currency.value,
        )
        else null
        // False when no account is selected.
        val inBudget = account?.inBudget == true
        val (accountChips, hasHidden) = accountChips(draft, data, accountsExpanded)
        // `segmentIndex` uses the kind's ordinal, so the segment list order must match the
        // declaration order of the kind enum.
        return DebtEntryUiState.Ready(
            isEdit = isEdit,
            date = draft.date,
            dateChip = RuDates.dateChip(draft.date, today),
            segments = listOf("Дал", "Взял", DebtEntryTexts.returnSegment(youOwe)),
            segmentIndex = draft.kind.ordinal,
            people = personChips(draft, data, firstPerson, today)
                .let { if (post != null) it.filter(PersonChipUi::selected) else it },
            newPerson = draft.newPersonName?.takeIf(String::isNotBlank),
            amount = amountUi,
            hint = hint,
            accounts = if (post != null) accountChips.filter(AccountChipUi::selected) else accountChips,
            showMoreAccounts = hasHidden && post == null,
            envelope = if (inBudget && direction == DebtDirection.GIVEN) {
                // The envelope is offered only when money leaves an in-budget account. Received
                // money gets `FREE_NOTE` instead. Off-budget accounts get neither.
                envelope(draft, data)
            } else null,
            freeNote = if (inBudget && direction == DebtDirection.RECEIVED) FREE_NOTE else null,
            keypadVisible = keypadVisible,
            post = if (post != null) postUi(post, minor, currency) else null,
        )
    }

    /**
     * Строка проведения плановой операции: дата по плану и подпись к «запомнить сумму».
     */
    private fun postUi(
        post: DebtPostContext,
        typedMinor: Long,
        currency: CurrencyCode?,
    ): DebtPostUi {
        // Precondition: the rule in a post context carries `Debt` details; any other type makes
        // this cast throw.
        val debt = post.rule.details as OperationDetails.Debt
        if (currency == null) {
            // Счёт не выбран: сумму не сравниваем.
            return DebtPostUi(
                planText = "по плану ${RuDates.dayMonth(post.occurrenceDate)}, не проведена",
                switchVisible = false,
                switchOn = post.rememberAmount,
                switchSubtitle = "",
            )
        }
        // The remember-amount switch is shown only when the typed amount differs from the rule's
        // amount.
        val differs = debtAmountDiffers(post.rule, typedMinor)
        // When the switch is on and an amount is typed, the subtitle names the new amount;
        // otherwise it repeats the rule's amount.
        val rememberLine = if (post.rememberAmount && typedMinor > 0L) {
            "вкл. — следующие будут на ${money(typedMinor, currency)}"
        } else {
            "выкл. — правило остаётся с ${money(debt.amountMinor, currency)}"
        }
        return DebtPostUi(
            planText = "по плану ${RuDates.dayMonth(post.occurrenceDate)}, не проведена",
            switchVisible = differs,
            switchOn = post.rememberAmount,
            switchSubtitle = rememberLine,
        )
    }

    /**
     * Formats without a sign, for use in post-row captions.
     */
    private fun money(minor: Long, currency: CurrencyCode): String =
        formatAmount(Money(minor, currency), AmountSign.None)

    private fun amountField(
        draft: DebtDraft,
        account: Account?,
        direction: DebtDirection,
        youOwe: Boolean,
        saldo: Long,
    ): AmountFieldUi {
        val expr = draft.amount
        return AmountFieldUi(
            label = DebtEntryTexts.fieldLabel(draft.kind, youOwe),
            labelEnd = account?.let { DebtEntryTexts.meta(saldo, it.currency.value) },
            value = if (direction == DebtDirection.GIVEN || expr == AmountExpression()) {
                expr.display
            } else {
                // Деньги приходят на счёт — непустая сумма со знаком «+».
                "+" + expr.display
            },
            currency = account?.let(EntryUiMapper::currencyLabel) ?: "",
            // Выдача — расход со счёта, всё остальное — приход.
            kind = if (direction == DebtDirection.GIVEN) AmountFieldKind.Expense else AmountFieldKind.Income,
        )
    }

    private fun personChips(
        draft: DebtDraft,
        data: DebtEntryData,
        firstPerson: PayeeId?,
        today: LocalDate,
    ): List<PersonChipUi> {
        val accountCurrency = data.accounts.associate { it.id to it.currency }
        // Unlike `saldo`, this reads every operation, including the one being edited.
        val people = DebtLedger.people(data.operations, accountCurrency, data.payees, today)
            .map { it.payeeId to it.name }
        // Только что сохранённый (first) и уже выбранный — всегда в ленте,
        // даже если на них ещё нет движений.
        val known = data.payees.associate { it.id to it.name }
        // `distinct` keeps a person from appearing twice when the first person is also the
        // selected one.
        val pinned = listOfNotNull(firstPerson, draft.personId).distinct()
        // Only pinned ids with no ledger movements are added here. Ids missing from the payees
        // list are dropped.
        val forcedOnTop = pinned.filter { id -> people.none { it.first == id } }
            .mapNotNull { id -> known[id]?.let { id to it } }
        // The sort is stable, so only the first person moves to the front and the rest keep their
        // order. For example, forced [B], ledger [A, C] and first C give [C, B, A].
        return (forcedOnTop + people)
            .sortedWith(compareByDescending<Pair<PayeeId, String>> { it.first == firstPerson })
            .map { (id, name) ->
                PersonChipUi(id, name, selected = draft.personId != null && id == draft.personId)
            }
    }

    /**
     * Returns the visible chips together with a flag for whether any account was left out.
     */
    private fun accountChips(
        draft: DebtDraft,
        data: DebtEntryData,
        expanded: Boolean,
    ): Pair<List<AccountChipUi>, Boolean> {
        // Passing the selected id lets `orderedAccounts` take the current choice into account.
        val ordered = EntryDefaults.orderedAccounts(
            data.accounts, data.operations, setOfNotNull(draft.accountId),
        )
        // Свёрнуто при смеси счетов — только «В бюджете» и выбранный.
        val mixed = !expanded && ordered.any { it.inBudget } && ordered.any { !it.inBudget }
        // Otherwise in-budget accounts come first; `sortedBy` is stable, so the original order
        // holds within each group.
        val visible = when {
            // The selected account stays visible even when it is off-budget.
            mixed -> ordered.filter { it.inBudget || it.id == draft.accountId }
            else -> ordered.sortedBy { !it.inBudget }
        }
        // The "more" flag is raised only if some off-budget account other than the selected one
        // was actually hidden.
        val hasHidden = mixed && ordered.any { !it.inBudget && it.id != draft.accountId }
        return visible.map { account ->
            AccountChipUi(
                id = account.id,
                name = account.name,
                icon = account.type.iconName(),
                selected = draft.accountId != null && account.id == draft.accountId,
            )
        } to hasHidden
    }

    /**
     * Конверты для выдачи долга: топ-[ENVELOPE_SLOTS] по частоте в выданных долгах, затем
     * в расходах, затем по имени. Выбранный вне топа закрепляется первым.
     */
    private fun envelope(draft: DebtDraft, data: DebtEntryData): DebtEnvelopeUi {
        // `byId` serves both the lookup of the chosen category and `categoryVisualOf`.
        val byId = data.categories.associateBy { it.id }
        // Counts GIVEN debt operations per category; debts without a category are skipped.
        val givenFreq = data.operations
            .mapNotNull { (it.details as? OperationDetails.Debt)?.takeIf { d -> d.direction == DebtDirection.GIVEN }?.categoryId }
            .groupingBy { it }.eachCount()
        val expenseFreq = data.operations
            .mapNotNull { (it.details as? OperationDetails.Expense)?.categoryId }
            .groupingBy { it }.eachCount()
        // Candidates are non-system, non-archived categories of kind EXPENSE or BOTH, ranked by
        // debt use, then expense use, then case-insensitive name.
        val envelopes = data.categories
            .filter { !it.isSystem && !it.archived && it.kind in setOf(CategoryKind.EXPENSE, CategoryKind.BOTH) }
            .sortedWith(
                compareByDescending<Category> { givenFreq[it.id] ?: 0 }
                    .thenByDescending { expenseFreq[it.id] ?: 0 }
                    .thenBy { it.name.lowercase() },
            )
        var top = envelopes.take(ENVELOPE_SLOTS)
        val chosen = draft.categoryId?.let(byId::get)
        // The chosen category is taken from all categories, not just the filtered list, so it
        // appears even if it would be filtered out.
        if (chosen != null && top.none { it.id == chosen.id }) {
            // For example, top [A, B] with chosen C becomes [C, A], keeping the count at
            // `ENVELOPE_SLOTS`.
            top = listOf(chosen) + top.take(ENVELOPE_SLOTS - 1)
        }
        val items = buildList {
            // The no-category option always comes first, ahead of the ranked envelopes.
            add(CategoryPickerItem("none", NO_CATEGORY_NAME, NO_CATEGORY_ICON, CategoryColor.Graphite))
            top.forEach { category ->
                val visual = categoryVisualOf(category, byId)
                // The item key is the id value as a string, the same form used for `selectedKey`.
                add(CategoryPickerItem(category.id.value.toString(), category.name, visual.icon, visual.color))
            }
        }
        return DebtEnvelopeUi(
            items = items,
            selectedKey = draft.categoryId?.value?.toString() ?: "none",
            selectedId = draft.categoryId,
        )
    }
}
