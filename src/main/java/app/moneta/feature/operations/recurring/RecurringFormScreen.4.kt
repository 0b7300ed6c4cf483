package app.moneta.feature.operations.recurring

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import app.moneta.core.designsystem.component.AmountField
import app.moneta.core.designsystem.component.AmountFieldKind
import app.moneta.core.designsystem.component.FieldGroup
import app.moneta.core.designsystem.component.LinkField
import app.moneta.core.designsystem.component.MtSegmentedButton
import app.moneta.core.designsystem.component.RuDatePickerDialog
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.component.iconName
import app.moneta.core.designsystem.mapping.categoryPath
import app.moneta.core.designsystem.mapping.categoryVisualOf
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.common.PeriodUnit
import app.moneta.feature.operations.entry.AccountChips
import app.moneta.feature.operations.entry.EntryUiMapper
import app.moneta.feature.operations.entry.logic.AmountSlot
import app.moneta.feature.operations.entry.logic.CategoryMode
import app.moneta.feature.operations.entry.logic.EntryDefaults
import app.moneta.feature.operations.recurring.logic.RuleKind

private val FAB_STACK_AREA = 152.dp

@Composable
private fun FormBody(
    ready: RecurringFormUiState.Ready,
    model: RecurringFormViewModel,
    onOpenPage: (FormPage) -> Unit,
    modifier: Modifier,
) {
    val form = ready.form
    val data = ready.data
    val focus = LocalFocusManager.current
    // Only one date picker can be open at a time. Plain remember means the open picker is not
    // restored after the activity is recreated.
    var dateTarget = remember { mutableStateOf<DateTarget?>(null) }
    val mode = form.categoryMode(data.accounts)
    val accountFrom = data.accounts.firstOrNull { it.id == form.accountId }
    val accountTo = data.accounts.firstOrNull { it.id == form.toAccountId }
    // Two amount fields appear only for a transfer whose two accounts both resolve and differ in
    // currency. A missing account on either side falls back to the single amount field.
    val crossCurrency =
        form.kind == RuleKind.Transfer &&
            accountFrom != null &&
            accountTo != null &&
            accountFrom.currency != accountTo.currency
    Column(
        modifier =
            modifier
                .verticalScroll(rememberScrollState())
                .padding(start = Spacing.space4, top = 0.dp, end = Spacing.space4, bottom = if (ready.isEdit) FAB_STACK_AREA else FAB_AREA),
        verticalArrangement = Arrangement.spacedBy(Spacing.space3),
    ) {
        // Тип операции
        if (form.kind != RuleKind.Debt) {
            // Options are matched by position: the selected index is the kind's ordinal and a tap
            // maps back through RuleKind.entries, so kindOptions must follow that enum's order.
            // Debt hides the control, so its ordinal never reaches this list.
            MtSegmentedButton(
                options = kindOptions,
                selected = form.kind.ordinal,
                onSelect = { model.setKind(RuleKind.entries[it]) },
            )
        }

        // Сумма(ы)
        val kindTone =
            when (form.kind) {
                RuleKind.Income -> AmountFieldKind.Income
                // Debt shares the expense tone.
                RuleKind.Expense, RuleKind.Debt -> AmountFieldKind.Expense
                RuleKind.Transfer -> AmountFieldKind.Neutral
            }
        if (crossCurrency) {
            AmountField(
                text = form.amount.display,
                currency = EntryUiMapper.currencyLabel(accountFrom),
                label = "Списать с",
                modifier =
                    Modifier.clickable {
                        // The text focus is cleared first so the comment field reports lost focus
                        // before the keypad takes the From slot.
                        focus.clearFocus()
                        model.focus(AmountSlot.From)
                    },
                kind = AmountFieldKind.Neutral,
                actionHint = true,
                focused = ready.keypadVisible && form.focused == AmountSlot.From,
                selected = ready.keypadVisible && form.focused == AmountSlot.From,
            )
            AmountField(
                text = form.toAmount.display,
                currency = EntryUiMapper.currencyLabel(accountTo),
                label = "Зачислить на",
                modifier =
                    Modifier.clickable {
                        // The text focus is cleared first so the comment field reports lost focus
                        // before the keypad takes the To slot.
                        focus.clearFocus()
                        model.focus(AmountSlot.To)
                    },
                kind = AmountFieldKind.Neutral,
                actionHint = true,
                focused = ready.keypadVisible && form.focused == AmountSlot.To,
                selected = ready.keypadVisible && form.focused == AmountSlot.To,
                hint = "При проведении сумму можно поправить",
            )
        } else {
            // With no account chosen, the currency label is an empty string instead of failing.
            AmountField(
                text = form.amount.display,
                currency = accountFrom?.let(EntryUiMapper::currencyLabel).orEmpty(),
                label = "Сумма",
                modifier =
                    Modifier.clickable {
                        // The text focus is cleared first so the comment field reports lost focus
                        // before the keypad opens.
                        focus.clearFocus()
                        model.openKeypad()
                    },
                kind = kindTone,
                focused = ready.keypadVisible,
                hint = "При проведении сумму можно поправить",
            )
        }

        // Счёт перевода
        if (form.kind == RuleKind.Transfer) {
            // Both chip rows use this one list, so "from" and "to" show accounts in the same
            // order. Both selected ids are passed in.
            val recent =
                EntryDefaults
                    .orderedAccounts(
                        data.accounts,
                        emptyList(),
                        setOfNotNull(form.accountId, form.toAccountId),
                    )
            Text("Откуда", color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.labelMedium)
            AccountChips(
                recent.map { account ->
                    chip(
                        account.id,
                        account.name,
                        iconName(account.type),
                        form.accountId == account.id,
                    )
                },
                model::selectAccount,
            )
            Text("Куда", color = MonetaTheme.colors.onSurfaceVariant, style = MonetaTheme.typography.labelMedium)
            AccountChips(
                recent.map { account ->
                    chip(
                        account.id,
                        account.name,
                        iconName(account.type),
                        form.toAccountId == account.id,
                    )
                },
                model::selectToAccount,
            )
        } else if (form.kind != RuleKind.Debt) {
            // Счёт операции: счета из бюджета идут первыми
            val recent =
                EntryDefaults
                    .orderedAccounts(
                        data.accounts,
                        emptyList(),
                        setOfNotNull(form.accountId),
                    ).sortedWith(compareBy { !it.inBudget })
            // sortedWith is stable, so accounts keep their orderedAccounts order within the
            // in-budget group and within the rest.
            AccountChips(
                recent.map { account ->
                    chip(
                        account.id,
                        account.name,
                        iconName(account.type),
                        form.accountId == account.id,
                    )
                },
                model::selectAccount,
            )
        }

        // Категория/получатель + комментарий
        FieldGroup {
            if (mode != CategoryMode.None) {
                // An unknown or null categoryId shows the generic icon and "Без категории".
                val category = form.categoryId?.let { id -> data.categories.firstOrNull { it.id == id } }
                // The full id map lets categoryPath and categoryVisualOf walk up to parent
                // categories.
                val byId = data.categories.associateBy { it.id }
                LinkField(
                    icon = category?.let { categoryVisualOf(it, byId).icon } ?: "category",
                    text = category?.let { categoryPath(it, byId) } ?: "Без категории",
                    onClick = { onOpenPage(FormPage.Categories) },
                )
            }
            // A payee is offered only for expenses. An unknown payeeId shows an empty text with
            // the placeholder.
            if (form.kind == RuleKind.Expense) {
                val payee = data.payees.firstOrNull { it.id == form.payeeId }
                LinkField(
                    icon = "storefront",
                    text = payee?.name ?: "",
                    placeholder = "Получатель",
                    onClick = { onOpenPage(FormPage.Payee) },
                )
            }
            TextInputField(
                icon = "notes",
                value = form.comment,
                onChange = model::setComment,
                modifier = Modifier.onFocusChanged { model.onCommentFocus(it.hasFocus) },
                placeholder = "Комментарий",
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
            )
        }

        // Частота и расписание
        Text(
            "Повтор",
            modifier = Modifier.padding(top = Spacing.space1),
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.typography.labelMedium,
        )
        // Same positional contract as the kind control: intervalOptions[i] must label
        // PeriodUnit.entries[i].
        MtSegmentedButton(
            options = intervalOptions,
            selected = form.interval.ordinal,
            onSelect = { model.setInterval(PeriodUnit.entries[it]) },
            Modifier,
            false,
        )
        RepeatRow(form, model)
        // Both ScheduleDetails and EndingGroup can request the start-date picker. They set the
        // same target.
        ScheduleDetails(form, model, onStartDate = { dateTarget.value = DateTarget.Start })

        // До какого срока / сколько раз
        EndingGroup(
            state = form,
            model = model,
            onStartDate = { dateTarget.value = DateTarget.Start },
            onEndDate = { dateTarget.value = DateTarget.End },
        )

        // Сколько осталось и ближайшие даты
        NextDates(form, ready)
    }

    // Dismissing either picker resets the target to null, which removes the dialog from
    // composition.
    when (dateTarget.value) {
        DateTarget.Start ->
            RuDatePickerDialog(
                selected = form.startDate,
                onSelect = model::setStartDate,
                onDismiss = { dateTarget.value = null },
            )
        DateTarget.End ->
            RuDatePickerDialog(
                selected = form.endDate,
                onSelect = model::setEndDate,
                onDismiss = { dateTarget.value = null },
            )
        null -> Unit
    }
}

/**
 * The order must match the first three RuleKind entries, because the index is used as the ordinal.
 */
private val kindOptions = listOf("Расход", "Доход", "Перевод")

/**
 * The order must match PeriodUnit.entries, because the index is used as the ordinal.
 */
private val intervalOptions = listOf("День", "Неделя", "Месяц", "Год")

// Нижний отступ, чтобы скролл не заезжал под плавающие кнопки.
private val FAB_AREA = 96.dp
