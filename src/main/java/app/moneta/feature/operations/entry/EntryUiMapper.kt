/*
 * Turns an entry draft plus its loaded accounts, categories, operations, payees and tags into one
 * immutable ready state for the entry screen. ready resolves the source account and, for transfers
 * only, the destination account. It decides whether two currencies are involved and picks the
 * category mode, then hands off to private helpers for the amount fields, the foreign-currency
 * pair and its source line, the category chips, the refund note and the recurring-post panel.
 * Every helper reads only its arguments and keeps no state between calls. Each call rebuilds the
 * whole state from the current draft.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.designsystem.component.AmountFieldKind
import app.moneta.core.designsystem.component.CategoryPickerItem
import app.moneta.core.designsystem.component.TagLabel
import app.moneta.core.designsystem.component.iconName
import app.moneta.core.designsystem.format.AmountSign
import app.moneta.core.designsystem.format.RuDates
import app.moneta.core.designsystem.format.currencySymbol
import app.moneta.core.designsystem.format.formatAmount
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.mapping.tagColorOf
import app.moneta.core.designsystem.theme.CategoryColor
import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.category.CategoryKind
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.core.rates.PrefillDirection
import app.moneta.feature.operations.entry.logic.AmountExpression
import app.moneta.feature.operations.entry.logic.AmountResult
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CategoryMode
import app.moneta.feature.operations.entry.logic.CategoryRule
import app.moneta.feature.operations.entry.logic.ConversionText
import app.moneta.feature.operations.entry.logic.EntryDefaults
import app.moneta.feature.operations.entry.logic.EntryDraft
import app.moneta.feature.operations.entry.logic.EntryKind
import app.moneta.feature.operations.entry.logic.EntryResult
import app.moneta.feature.operations.entry.logic.PostChange
import app.moneta.feature.operations.entry.logic.PrefillKey
import app.moneta.feature.operations.entry.logic.PrefillState
import app.moneta.feature.operations.entry.logic.SourceLine
import app.moneta.feature.operations.entry.logic.TransferRate
import app.moneta.feature.operations.entry.logic.currencySheet
import app.moneta.feature.operations.entry.logic.fromMinor
import app.moneta.feature.operations.entry.logic.payingAccount
import app.moneta.feature.operations.entry.logic.postChange
import app.moneta.feature.operations.entry.logic.categoryOf
import app.moneta.feature.operations.entry.logic.recentCurrencies

import kotlinx.datetime.LocalDate

import kotlin.math.abs

/** Maps an entry draft and its data into the screen state. */
internal object EntryUiMapper {

    /** Keypad visibility is entirely UI state, so the caller supplies it. */
    fun ready(
        draft: EntryDraft,
        data: EntryData,
        isEdit: Boolean,
        dayConverted: Money?,
        today: LocalDate,
        keypadVisible: Boolean,
        prefill: PrefillState = PrefillState.Idle,
        /** Flow-level toggle: expand the out-of-budget accounts. */
        accountsExpanded: Boolean = false,
        /** Non-null → the entry is "post a due occurrence". */
        post: PostContext? = null,
    ): EntryUiState.Ready {
        // Null when the draft's account id is not among the loaded accounts; the field builders
        // below accept a null account and then show no balance or currency.
        val fromAcc = data.accounts.find { it.id == draft.accountId }
        // The destination is looked up only for transfers, so an expense or income never gets a
        // second account even if toAccountId is set.
        val toAcc = if (draft.kind == EntryKind.Transfer) {
            data.accounts.find { it.id == draft.toAccountId }
        } else null

        // Needs both accounts resolved with different currencies; a transfer between two accounts
        // in the same currency stays single-field.
        val isFx = fromAcc != null && toAcc != null && fromAcc.currency != toAcc.currency
        val mode = CategoryRule.modeFor(draft.kind, fromAcc, toAcc)
        // Both selected ids go to the ordering, so accounts already used by this draft are part of
        // its input.
        val involved = setOfNotNull(draft.accountId, draft.toAccountId)

        val ordered = EntryDefaults.orderedAccounts(data.accounts, data.operations, involved)

        // Contour split: entering an expense/income hides out-of-budget accounts
        // until "+N" is tapped. The account already selected (an edited operation) never hides.
        val hasBudget = ordered.any { it.inBudget }
        // The split happens only when the list actually mixes both groups; if all accounts are in
        // budget, or none are, nothing is hidden.
        val hasOffBudget = ordered.any { !it.inBudget }
        // Transfers never split, and once the flow expands the accounts the split stays off.
        val split = draft.kind != EntryKind.Transfer && !accountsExpanded && hasBudget && hasOffBudget
        val visible = when {
            // The selected account survives the filter even when it is out of budget.
            split -> ordered.filter { it.inBudget || it.id == draft.accountId }
            draft.kind == EntryKind.Transfer -> ordered
            else -> ordered.sortedBy { !it.inBudget } // budget first, without a split
        }
        // Only hidden accounts count: with one off-budget account that is also the selected one,
        // nothing is hidden and "+N" stays off.
        val hasHidden = split && ordered.any { !it.inBudget && it.id != draft.accountId }

        // Resolve the typed strings back into money for the cross-currency preview.
        val toAmountMoney = toAcc?.let { ta ->
            (draft.toAmount.evaluate(CurrencyMinorUnits.of(ta.currency)) as? AmountResult.Value)
                ?.let { Money(it.minor, ta.currency) }
        }
        // An unfinished or invalid expression evaluates to something other than Value and gives
        // null, which turns off the rate text below.
        val fromAmountMoney = fromAcc?.let { fa ->
            (draft.amount.evaluate(CurrencyMinorUnits.of(fa.currency)) as? AmountResult.Value)
                ?.let { Money(it.minor, fa.currency) }
        }

        // Foreign-currency operation of a single-currency account.
        val foreignCurrency = PrefillKey.foreignCurrency(draft, fromAcc)
        // When non-null, this pair replaces the regular source field in the state below.
        val foreign = if (fromAcc != null && foreignCurrency != null) {
            foreignAmount(draft, fromAcc, foreignCurrency, prefill, today)
        } else {
            null
        }

        // The currency chip and sheet below depend on this flag, and it is only true when fromAcc
        // is non-null.
        val isCard = fromAcc != null && fromAcc.type == AccountType.CARD &&
            draft.kind != EntryKind.Transfer

        // Posting an occurrence takes precedence over editing for the title.
        val titleText = when {
            post != null -> "Провести"
            isEdit -> "Изменить операцию"
            else -> "Новая операция"
        }

        val postUi: PostUi? = post?.let {
            val rule = it.rule
            // The badge prefers the rule's category name, then a non-blank comment, then a generic
            // label chosen by the category mode.
            val category = data.categories.find { c -> c.id == categoryOf(rule.details) }
            val title = category?.name
                ?: rule.comment?.takeIf { c -> c.isNotBlank() }
                ?: if (mode == CategoryMode.Income) "Доход" else "Регулярная"
            // The remember switch is shown only when the draft differs from the rule.
            val change = postChange(draft, data.accounts, rule)
            val ruleMoney = ruleAmount(rule, data)
            // Null unless the draft currently validates, in which case it is the minor amount the
            // posting would carry.
            val posting = (draft.toInput(data.accounts) as? EntryResult.Valid)
                ?.input?.details?.let { d -> fromMinor(d) }
            PostUi(
                badge = title,
                planText = "по плану ${RuDates.dayMonth(it.occurrenceDate)}, не проведена",
                switchVisible = change is PostChange.Differs,
                switchOn = it.rememberAmount,
                switchSubtitle = when {
                    // An empty subtitle when the rule's paying account is not loaded and no rule
                    // amount can be priced.
                    ruleMoney == null -> ""
                    // Unticked, the rule keeps its own amount.
                    it.rememberAmount && posting != null ->
                        "вкл. — следующие будут на " + formatAmount(Money(posting, ruleMoney.currency), AmountSign.None)
                    else -> "выкл. — правило остаётся с " + formatAmount(ruleMoney, AmountSign.None)
                },
            )
        }

        return EntryUiState.Ready(
            isEdit = isEdit,
            title = titleText,
            date = draft.date,
            dateChip = RuDates.dateChip(draft.date, today),
            kind = draft.kind,
            kindIndex = draft.kind.ordinal,
            isFx = isFx,
            from = foreign?.original ?: fromField(draft, fromAcc, isFx, data.balances).let { field ->
                if (post != null) withRule(field, draft, data, post.rule, !isFx) else field
            },
            to = if (isFx && toAcc != null) toField(draft.toAmount, toAcc) else null,
            // Only a two-field layout can move the focus off the first field.
            focused = if (isFx || foreign != null) draft.focusedField else AmountSlot.From,
            keypadVisible = keypadVisible,
            fromAccounts = visible.map { chip(it, it.id == draft.accountId) },
            toAccounts = ordered.map { chip(it, it.id == draft.toAccountId) },
            fromAccountName = fromAcc?.name.orEmpty(),
            toAccountName = toAcc?.name.orEmpty(),
            rateText = if (isFx && fromAmountMoney != null && toAmountMoney != null) {
                // The suffix is appended only when TransferRate.text yields a text.
                TransferRate.text(fromAmountMoney, toAmountMoney)?.let { "$it · курс из ваших сумм" }
            } else {
                null
            },
            dayHint = if (isFx) TransferRate.dayHint(toAmountMoney, dayConverted) else null,
            categoryMode = mode,
            categoryItems = categoryItems(draft, data, mode),
            selectedCategoryKey = selectedKey(draft, mode),
            selectedCategoryId = if (mode == CategoryMode.None) null else draft.categoryId,
            refundNote = refundNote(draft, data, mode),
            showPayee = draft.kind == EntryKind.Expense,
            payeeName = data.payees.find { it.id == draft.payeeId }?.name.orEmpty(),
            hasPayee = draft.payeeId != null,
            showTags = true,
            tagIds = draft.tagIds,
            tagLabels = data.tags.filter { it.id in draft.tagIds }
                .map { TagLabel(name = it.name, color = tagColorOf(it.id.value)) },
            comment = draft.comment,
            showMoreAccounts = hasHidden,
            currencyChip = if (isCard) {
                // A currency picked in the draft overrides the account currency; isCard already
                // guarantees fromAcc here.
                CurrencyChipUi(currencyLabel(draft.currency ?: requireNotNull(fromAcc).currency))
            } else {
                null
            },
            foreign = foreign,
            currencySheet = if (isCard) {
                // Besides asserting, this smart-casts fromAcc for the arguments below.
                requireNotNull(fromAcc)
                currencySheet(
                    accountCurrency = fromAcc.currency,
                    recent = recentCurrencies(data.operations, fromAcc.currency),
                    selected = draft.currency ?: fromAcc.currency,
                )
            } else {
                // Non-card accounts get no currency choices.
                emptyList()
            },
            post = postUi,
        )
    }

    /**
     * Prices the rule's minor amount in the currency of its paying account; null if that account
     * is not loaded or fromMinor finds no amount.
     */
    private fun ruleAmount(rule: RecurringOperation, data: EntryData): Money? {
        val account = data.accounts.find { it.id == payingAccount(rule.details) } ?: return null
        return fromMinor(rule.details)?.let { Money(it, account.currency) }
    }

    // The hint shows the rule's amount; the note tells how the entry differs from it.
    private fun withRule(
        field: AmountFieldUi,
        draft: EntryDraft,
        data: EntryData,
        rule: RecurringOperation,
        showHint: Boolean,
    ): AmountFieldUi {
        // Without a priced rule amount the field is returned untouched.
        val ruleMoney = ruleAmount(rule, data) ?: return field
        val change = postChange(draft, data.accounts, rule)
        // A note appears only for a Differs change with a non-zero delta while hints are shown.
        // For example, a delta of -150 minor picks "Меньше" and formats 150 minor units.
        val differNote = (change as? PostChange.Differs)
            ?.delta?.takeIf { showHint && it.amountMinor != 0L }
            ?.let { diff ->
                "${if (diff.amountMinor > 0) "Больше" else "Меньше"}, чем по правилу, " +
                    "на ${formatAmount(Money(abs(diff.amountMinor), diff.currency), AmountSign.None)}"
            }
        // When the rule hint is off, the field keeps whatever hint it already had, such as its
        // balance.
        val ruleHint = if (showHint) "по правилу ${formatAmount(ruleMoney, AmountSign.None)}" else field.hint
        return field.copy(hint = ruleHint, note = differNote)
    }

    /** The currency symbol followed by its code, or the code alone when it is its own symbol. */
    fun currencyLabel(currency: CurrencyCode): String {
        val symbol = currencySymbol(currency)
        // A symbol "S" for code "ABC" gives "S ABC"; when the symbol lookup returns the code
        // itself, only the code is shown.
        return if (symbol == currency.value) currency.value else "$symbol ${currency.value}"
    }

    fun currencyLabel(account: Account): String = currencyLabel(account.currency)

    private fun chip(a: Account, selected: Boolean) =
        AccountChipUi(a.id, a.name, a.type.iconName(), selected)

    private fun fromField(
        draft: EntryDraft,
        from: Account?,
        isFx: Boolean,
        balances: Map<AccountId, Money>,
    ): AmountFieldUi {
        // The balance hint needs both a resolved account and an entry in balances, and it is
        // formatted with an automatic sign, unlike the unsigned rule amounts.
        val hint = from?.let { balances[it.id] }?.let {
            "баланс ${formatAmount(it, AmountSign.Auto)}"
        }
        val currency = from?.let(::currencyLabel).orEmpty()
        val typed = draft.amount.display
        // isFx is checked first so that a cross-currency transfer gets the neutral debit label;
        // the final branch then covers only same-currency transfers.
        return when {
            isFx -> AmountFieldUi("Списать с", hint, typed, currency, AmountFieldKind.Neutral)
            draft.kind == EntryKind.Expense ->
                AmountFieldUi("Сумма расхода", hint, typed, currency, AmountFieldKind.Expense)
            draft.kind == EntryKind.Income ->
                AmountFieldUi(
                    "Сумма дохода",
                    hint,
                    if (draft.amount != AmountExpression()) "+$typed" else typed,
                    currency,
                    AmountFieldKind.Income,
                )
            else -> AmountFieldUi(
                "Сумма перевода",
                "одна валюта — одна сумма",
                typed,
                currency,
                AmountFieldKind.Neutral,
            )
        }
    }

    /**
     * The hint carries the bare currency code, while the currency slot carries the longer label.
     */
    private fun toField(amount: AmountExpression, to: Account): AmountFieldUi =
        AmountFieldUi(
            "Зачислить на",
            to.currency.value,
            amount.display,
            currencyLabel(to),
            AmountFieldKind.Neutral,
        )

    // Foreign-currency operation of a single-currency account: the operation currency
    // comes first, the account currency second.
    private fun foreignAmount(
        draft: EntryDraft,
        account: Account,
        currency: CurrencyCode,
        prefill: PrefillState,
        today: LocalDate,
    ): ForeignAmountUi {
        // The first field is in the operation currency, and its label and kind depend on income
        // versus expense.
        val isIncome = draft.kind == EntryKind.Income
        val original = if (isIncome) {
            AmountFieldUi(
                "Сумма дохода",
                null,
                if (draft.amount != AmountExpression()) "+" + draft.amount.display else draft.amount.display,
                currencyLabel(currency),
                AmountFieldKind.Income,
            )
        } else {
            AmountFieldUi(
                "Сумма в чеке",
                "на чеке, в валюте покупки",
                draft.amount.display,
                currencyLabel(currency),
                AmountFieldKind.Expense,
            )
        }
        // Income and expense differ only in the wording of the converted field.
        val converted = if (isIncome) {
            // An untouched second amount renders as an empty string rather than its display form.
            AmountFieldUi(
                "Придёт на счёт",
                "сверьте с выпиской",
                if (draft.toAmount == AmountExpression()) "" else draft.toAmount.display,
                currencyLabel(account),
                AmountFieldKind.Neutral,
            )
        } else {
            AmountFieldUi(
                "Спишется со счёта",
                "сверьте с SMS банка",
                if (draft.toAmount == AmountExpression()) "" else draft.toAmount.display,
                currencyLabel(account),
                AmountFieldKind.Neutral,
            )
        }
        // The source line can be null, for example when there is no prefill key.
        return ForeignAmountUi(original, converted, sourceLine(draft, account, currency, prefill, today))
    }

    // The grey line under the second field of a foreign operation.
    private fun sourceLine(
        draft: EntryDraft,
        account: Account,
        currency: CurrencyCode,
        prefill: PrefillState,
        today: LocalDate,
    ): SourceLine? {
        // Each side is evaluated in its own currency's minor units, the operation currency here
        // and the account currency for toMoney.
        val fromMoney = (draft.amount.evaluate(CurrencyMinorUnits.of(currency)) as? AmountResult.Value)
            ?.let { Money(it.minor, currency) }
        val toMoney = (draft.toAmount.evaluate(CurrencyMinorUnits.of(account.currency)) as? AmountResult.Value)
            ?.let { Money(it.minor, account.currency) }
        // A prefill resolved for another input is ignored.
        val currentKey = PrefillKey.of(draft, account)
        // A Keyed prefill whose key differs from the current one becomes null here. With a
        // non-null key and no other match, the loading line is shown.
        val prefillCurrent = (prefill as? PrefillState.Keyed)?.takeIf { it.key == currentKey }
        val readyPrefill = prefillCurrent as? PrefillState.Ready

        // Branch order matters: pristine first, then a manually typed account amount, and only
        // after that the prefill states.
        return when {
            // Both amounts must evaluate, otherwise there is no line; a missing conversion source
            // is shown as MANUAL.
            draft.pristine -> fromMoney?.let { f ->
                toMoney?.let { t ->
                    ConversionText.storedLine(
                        f, t,
                        draft.conversionSource ?: ConversionSource.MANUAL,
                        draft.date, account.rateBank,
                    )
                }
            }
            // A manual account amount wins over any prefill; the prefilled amount is passed only
            // when that prefill is Ready and current.
            draft.accountAmountManual -> ConversionText.manualLine(readyPrefill?.prefill?.amount)
            // Without a prefill key, no rate line is shown.
            currentKey == null -> null
            readyPrefill != null ->
                ConversionText.sourceLine(
                    readyPrefill.prefill, currentKey.original, account, draft.date, today,
                    if (draft.kind == EntryKind.Income) PrefillDirection.INCOME else PrefillDirection.EXPENSE,
                )
            // Missing carries the currency and date it was asked for, so the line can name them.
            prefillCurrent is PrefillState.Missing ->
                ConversionText.missingRateLine(prefillCurrent.currency, prefillCurrent.date)
            prefillCurrent is PrefillState.Failed -> ConversionText.failedLine()
            else -> ConversionText.loadingLine()
        }
    }

    /**
     * An explicit category always wins; a transfer without one selects the "none" chip, and other
     * modes select nothing.
     */
    private fun selectedKey(draft: EntryDraft, mode: CategoryMode): String? = when {
        mode == CategoryMode.None -> null
        draft.categoryId != null -> draft.categoryId.value.toString()
        mode == CategoryMode.TransferOptional -> NO_CATEGORY_KEY
        else -> null
    }

    // Seven ranked categories; a transfer shows six after the "Без категории" chip.
    private fun categoryItems(draft: EntryDraft, data: EntryData, mode: CategoryMode): List<CategoryPickerItem> {
        // Category mode None gets an empty list.
        if (mode == CategoryMode.None) return emptyList()
        val isTransfer = mode == CategoryMode.TransferOptional
        // A transfer reserves one of the seven slots for the leading chip, so it ranks six.
        val limit = if (isTransfer) PICKER_SLOTS - 1 else PICKER_SLOTS
        var ranked = EntryDefaults.rankCategories(data.categories, data.operations, CategoryRule.allowedKinds(mode))
            .take(limit)
        // An edited operation's category never silently disappears: if it falls outside the
        // ranked top, it takes the first slot instead of the last usual one.
        val pinned = draft.categoryId?.let { id -> data.categories.find { it.id == id } }
        // Pinning keeps the count within the limit. With seven ranked and the edited category
        // missing, the result is that category plus the first six. With only three ranked, take(6)
        // keeps all three and the list grows to four.
        if (pinned != null && ranked.none { it.id == pinned.id }) {
            ranked = listOf(pinned) + ranked.take(limit - 1)
        }
        // The full category map, not only the ranked subset, is given to the visual lookup.
        val byId = data.categories.associateBy { it.id }
        val chips = ranked.map { c -> item(c, byId) }
        return if (isTransfer) {
            // The "none" chip always comes first for a transfer.
            listOf(CategoryPickerItem(NO_CATEGORY_KEY, NO_CATEGORY_NAME, NO_CATEGORY_ICON, CategoryColor.Graphite)) +
                chips
        } else {
            chips
        }
    }

    // Income filed under an expense category reads as a refund into that envelope.
    private fun refundNote(draft: EntryDraft, data: EntryData, mode: CategoryMode): String? {
        // Only the income mode can show a refund note; a missing or unknown category gives none.
        if (mode != CategoryMode.Income) return null
        val category = data.categories.find { it.id == draft.categoryId } ?: return null
        // The note appears only when an income is filed under an expense-kind category.
        return if (category.kind == CategoryKind.EXPENSE) "Возврат — в конверт «${category.name}»" else null
    }

    private fun item(c: Category, byId: Map<CategoryId, Category>): CategoryPickerItem {
        // The icon and colour come from categoryVisualOf, not from fields read here directly.
        val v = categoryVisualOf(c, byId)
        return CategoryPickerItem(key = c.id.value.toString(), name = c.name, icon = v.icon, color = v.color)
    }

    // The first-slot chip of the transfer picker.
    const val NO_CATEGORY_KEY = "none"
    private const val NO_CATEGORY_NAME = "Без категории"
    private const val NO_CATEGORY_ICON = "block"

    /**
     * Total chips per picker, counting the transfer's leading "none" chip.
     */
    private const val PICKER_SLOTS = 7
    private const val POST_TITLE = "Провести"
}
