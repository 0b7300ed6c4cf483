/*
 * Renders the shared account editor screen: a fixed header, a scrolling form, a floating save
 * button with an optional action menu, and the overlays those controls open. Every field edit
 * replaces a local AccountForm copy. The whole current copy goes to onSave when the main button is
 * pressed. Boolean flags decide which overlay is shown: the bank sheet, the date picker or the
 * delete confirmation. The optional onArchiveToggle and onDelete callbacks decide both the menu
 * items and whether the budget switch appears.
 */
package app.moneta.feature.accounts.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.dp
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

import app.moneta.core.designsystem.component.ButtonVariant
import app.moneta.core.designsystem.component.ChipRow
import app.moneta.core.designsystem.component.DialogSystemBars
import app.moneta.core.designsystem.component.FabMenuItem
import app.moneta.core.designsystem.component.LinkField
import app.moneta.core.designsystem.component.MtFabStack
import app.moneta.core.designsystem.component.MtButton
import app.moneta.core.designsystem.component.MtFilterChip
import app.moneta.core.designsystem.component.RuDatePickerDialog
import app.moneta.core.designsystem.component.TextInputField
import app.moneta.core.designsystem.icon.MtIcon
import app.moneta.core.designsystem.mapping.FORM_BANKS
import app.moneta.core.designsystem.mapping.bankName
import app.moneta.core.designsystem.mapping.bankSourceLabel
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.designsystem.theme.MtShapes
import app.moneta.core.designsystem.theme.Spacing
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.rate.Bank
import app.moneta.feature.accounts.logic.AccountForm
import app.moneta.feature.accounts.logic.PaymentChoice
import app.moneta.feature.accounts.logic.SUGGESTED_CURRENCIES
import app.moneta.feature.accounts.logic.fullDate
import app.moneta.feature.accounts.logic.typeLabel
import app.moneta.feature.accounts.ui.HeaderIconButton

/**
 * Order in which account types appear as chips in the type row; a type missing from this list
 * cannot be picked here.
 */
private val typeOrder = listOf(
    AccountType.CASH, AccountType.CARD, AccountType.BANK_ACCOUNT,
    AccountType.DEPOSIT, AccountType.LOAN,
)

/**
 * Pairs each PaymentChoice with its chip label; the chips are drawn in this order and compared
 * against form.paymentChoice.
 */
private val paymentOptions = listOf(
    PaymentChoice.Visa to "Visa",
    PaymentChoice.Mastercard to "Mastercard",
    PaymentChoice.Other to "Другая",
)

/**
 * Общее тело формы счёта.
 *
 * Необязательные [onArchiveToggle] и [onDelete] добавляют в меню FAB
 * пункты «Скрыть/Вернуть счёт» и «Удалить счёт»; диалог удаления живёт
 * здесь же.
 */
@Composable
fun AccountFormContent(
    title: String,
    initial: AccountForm,
    onSave: (AccountForm) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onArchiveToggle: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // The form copy is keyed on initial, so passing a different initial throws away unsaved edits.
    // The overlay flags are plain remember and reset on configuration change, while fabExpanded is
    // saveable and survives it.
    val colors = MonetaTheme.colors
    var form by remember(initial) { mutableStateOf(initial) }
    var startDatePickerOpen by remember { mutableStateOf(false) }
    var deleteDialogOpen by remember { mutableStateOf(false) }
    var bankSheetOpen by remember { mutableStateOf(false) }
    var fabExpanded by rememberSaveable { mutableStateOf(false) }
    // The handler is enabled only while the menu is expanded, so the first back press collapses
    // the menu instead of reaching onBack or the system.
    NavigationBackHandler(rememberNavigationEventState(NavigationEventInfo.None), fabExpanded) {
        fabExpanded = false
    }

    // Box lets the FAB stack and dialogs draw over the column rather than taking layout space in
    // it.
    Box(modifier.fillMaxSize().background(colors.surface)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(64.dp)
                    .padding(start = Spacing.space1, end = Spacing.space4),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HeaderIconButton(icon = "arrow_back", description = "Назад", onClick = onBack)
                Text(
                    title,
                    modifier = Modifier.weight(1f),
                    color = colors.onSurface,
                    style = MonetaTheme.typography.titleLarge,
                )
            }
            // weight(1f) gives the scroll area all height left under the 64dp header, so only the
            // fields scroll and the header stays put.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Spacing.space4),
                verticalArrangement = Arrangement.spacedBy(Spacing.space3),
            ) {
                Labeled("Название") {
                    TextInputField(
                        icon = "edit",
                        value = form.name,
                        onValueChange = { form = form.copy(name = it) },
                        placeholder = "Например, Карта Ameria",
                    )
                }
                Labeled("Тип") {
                    ChipRow {
                        typeOrder.forEach { t ->
                            MtFilterChip(
                                text = typeLabel(t),
                                selected = form.type == t,
                                onClick = { form = form.copy(type = t) },
                            )
                        }
                    }
                }
                // Input is uppercased and cut to three characters, e.g. typing "usdt" stores
                // "USD". A chip counts as selected only on an exact match with the stored code.
                Labeled("Валюта") {
                    TextInputField(
                        icon = "payments",
                        value = form.currency,
                        onValueChange = {
                            form = form.copy(currency = it.uppercase().take(3))
                        },
                        placeholder = "AMD",
                    )
                    // Быстрый выбор из предложенных валют.
                    ChipRow(Modifier.padding(top = Spacing.space2)) {
                        SUGGESTED_CURRENCIES.forEach { code ->
                            MtFilterChip(
                                text = code,
                                selected = form.currency == code,
                                onClick = { form = form.copy(currency = code) },
                            )
                        }
                    }
                }
                // The rate bank and payment system fields are shown only for cards. Switching to
                // another type hides them but leaves rateBank and paymentChoice in the form, so
                // they still reach onSave.
                if (form.type == AccountType.CARD) {
                    Labeled("Банк для курса покупок в валюте") {
                        // The field shows the picked bank via bankFieldText and opens BankSheet;
                        // the choice is written back through the sheet's onPick.
                        LinkField(
                            icon = "account_balance",
                            text = bankFieldText(form.rateBank),
                            onClick = { bankSheetOpen = true },
                            trailingIcon = "arrow_drop_down",
                        )
                    }
                    Labeled("Платёжная система") {
                        ChipRow {
                            paymentOptions.forEach { (choice, label) ->
                                MtFilterChip(
                                    text = label,
                                    selected = form.paymentChoice == choice,
                                    onClick = {
                                        form = form.copy(paymentChoice = choice)
                                    },
                                )
                            }
                        }
                        // Static explanatory note under the payment chips; it is shown whatever
                        // option is selected.
                        Text(
                            text = "Покупку не в долларах Visa сначала переводит в доллары " +
                                "и добавляет 2 % — учтём при пересчёте.",
                            modifier = Modifier.padding(top = Spacing.space1),
                            color = colors.onSurfaceVariant,
                            style = MonetaTheme.typography.bodySmall,
                        )
                    }
                }
                Labeled("Начальный остаток") {
                    // startBalance keeps the raw typed text. GroupedAmountTransformation only
                    // changes how it is displayed, so any parsing has to happen wherever the form
                    // is consumed.
                    TextInputField(
                        icon = "account_balance_wallet",
                        value = form.startBalance,
                        onValueChange = { form = form.copy(startBalance = it) },
                        placeholder = "0",
                        visualTransformation = GroupedAmountTransformation,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                }
                Labeled("Дата начала") {
                    // fullDate formats the stored date for display; tapping sets the flag that
                    // shows RuDatePickerDialog further down.
                    LinkField(
                        icon = "calendar_today",
                        text = fullDate(form.startDate),
                        onClick = { startDatePickerOpen = true },
                    )
                }
                if (onArchiveToggle == null) {
                    // Тумблер бюджета показывается, только когда нет onArchiveToggle.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Учитывать в бюджете",
                            modifier = Modifier.weight(1f),
                            color = colors.onSurface,
                            style = MonetaTheme.typography.titleMedium,
                        )
                        // When this switch is hidden, inBudget keeps the value it had in initial.
                        Switch(
                            checked = form.inBudget,
                            onCheckedChange = { form = form.copy(inBudget = it) },
                        )
                    }
                }
                // «Учитывать в сбережениях» — только для счетов вне бюджета.
                if (!form.inBudget) {
                    // The switch state comes from form.savingsOn() rather than the raw field, but
                    // toggling writes countInSavings directly. The displayed state therefore
                    // depends on how savingsOn combines that field with the rest of the form.
                    val savingsOn = form.savingsOn()
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                "Учитывать в сбережениях",
                                color = colors.onSurface,
                                style = MonetaTheme.typography.titleMedium,
                            )
                            Text(
                                if (savingsOn) "Остаток входит в «Запас» в аналитике"
                                else "В «Запас» не входит — по умолчанию так у кредита",
                                color = colors.onSurfaceVariant,
                                style = MonetaTheme.typography.bodySmall,
                            )
                        }
                        Switch(
                            checked = savingsOn,
                            onCheckedChange = { form = form.copy(countInSavings = it) },
                        )
                    }
                }
                // Место под FAB в конце прокрутки.
                Column(Modifier.height(88.dp)) {}
            }
        }

        // Rebuilt on every recomposition. Archive comes before delete, and the list is empty when
        // neither callback is given. The archive label and icon read initial.archived, so they do
        // not change until a new initial arrives.
        val secondary = buildList {
            if (onArchiveToggle != null) {
                add(FabMenuItem(
                    text = if (initial.archived) "Вернуть счёт" else "Скрыть счёт",
                    icon = if (initial.archived) "visibility" else "visibility_off",
                    onClick = onArchiveToggle,
                ))
            }
            if (onDelete != null) {
                add(FabMenuItem(
                    text = "Удалить счёт",
                    icon = "delete",
                    danger = true,
                    onClick = { deleteDialogOpen = true },
                ))
            }
        }
        // onMain hands the current form to onSave as is; nothing here validates name, currency or
        // balance first.
        MtFabStack(
            mainText = "Сохранить",
            mainIcon = "check",
            onMain = { onSave(form) },
            items = secondary,
            expanded = fabExpanded,
            onExpandedChange = { fabExpanded = it },
        )

        // Picking a bank updates the form, and BankSheet then calls onDismiss itself, so one tap
        // both selects and closes.
        if (bankSheetOpen) {
            BankSheet(
                bank = form.rateBank,
                onPick = { form = form.copy(rateBank = it) },
                onDismiss = { bankSheetOpen = false },
            )
        }

        if (startDatePickerOpen) {
            RuDatePickerDialog(
                initial = form.startDate,
                onPick = { form = form.copy(startDate = it); startDatePickerOpen = false },
                onDismiss = { startDatePickerOpen = false },
                confirmLabel = "Выбрать",
            )
        }

        // Also checks onDelete, so a stale open flag cannot show a dialog whose confirm button has
        // nothing to call.
        if (deleteDialogOpen && onDelete != null) {
            AlertDialog(
                onDismissRequest = { deleteDialogOpen = false },
                confirmButton = {
                    MtButton(
                        text = "Удалить",
                        onClick = {
                            deleteDialogOpen = false
                            onDelete()
                        },
                        variant = ButtonVariant.Text,
                        contentColor = colors.error,
                    )
                },
                dismissButton = {
                    MtButton(
                        text = "Отмена",
                        onClick = { deleteDialogOpen = false },
                        variant = ButtonVariant.Text,
                    )
                },
                title = { Text("Удалить счёт?") },
                text = {
                    Text(
                        "Счёт «${initial.name}» исчезнет из списка. Если на него " +
                            "ссылаются операции, удалить его нельзя — тогда его можно скрыть.",
                    )
                },
            )
        }
    }
}

/**
 * Wraps one form field with a small caption above it. The space1 gap keeps every label-to-field
 * distance equal across the form.
 */
@Composable
private fun Labeled(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.space1)) {
        Text(
            label,
            color = MonetaTheme.colors.onSurfaceVariant,
            style = MonetaTheme.typography.labelMedium,
        )
        content()
    }
}

// ── Банк для курса покупок ─────────────────────────────────────────────────

private const val RATE_AM_URL = "https://rate.am"

/**
 * Single-choice sheet for the card's rate bank. The first row stands for no bank and reports null;
 * the rows after it come from FORM_BANKS in that list's order. Each row passes its value to onPick
 * and then calls onDismiss, so the caller only has to clear its open flag.
 */
@Composable
private fun BankSheet(
    bank: Bank?,
    onPick: (Bank?) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MonetaTheme.colors
    val typography = MonetaTheme.typography
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        shape = MtShapes.sheet,
        containerColor = colors.surfaceContainerLow,
        scrimColor = colors.scrim,
    ) {
        // DialogSystemBars is placed inside the sheet's own content so it applies while the sheet
        // is on screen.
        DialogSystemBars()
        Column(Modifier.navigationBarsPadding().padding(bottom = Spacing.space4)) {
            Column(
                Modifier.padding(horizontal = Spacing.space4),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    "Банк для курса",
                    color = colors.onSurface,
                    style = typography.titleMedium,
                )
                Text(
                    "Покупку в другой валюте пересчитаем по курсу этого банка " +
                        "за сегодня. За прошлые дни и без банка — по курсу ЦБ.",
                    color = colors.onSurfaceVariant,
                    style = typography.bodySmall,
                )
            }
            // selectableGroup with radio-role rows lets accessibility services announce the rows
            // as one single-choice group. The list scrolls on its own, so a long bank list does
            // not push the attribution text off the sheet.
            Column(Modifier.selectableGroup().verticalScroll(rememberScrollState())) {
                BankRow(
                    icon = "block",
                    name = "Не задан",
                    caption = "по курсу ЦБ Армении",
                    selected = bank == null,
                    onClick = { onPick(null); onDismiss() },
                )
                FORM_BANKS.forEach { b ->
                    BankRow(
                        icon = "account_balance",
                        name = bankName(b),
                        caption = bankSourceLabel(b),
                        selected = bank == b,
                        onClick = { onPick(b); onDismiss() },
                    )
                }
            }
            // The attribution line is built as annotated text so that only the appended link
            // phrase is tappable and underlined in the primary color.
            Text(
                text = buildAnnotatedString {
                    append("Курс ${bankName(Bank.IDBANK)} — ")
                    withLink(
                        LinkAnnotation.Url(
                            url = RATE_AM_URL,
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = colors.primary,
                                    textDecoration = TextDecoration.Underline,
                                ),
                            ),
                        ),
                    ) { append("по данным rate.am") }
                    append(".")
                },
                modifier = Modifier.padding(horizontal = Spacing.space4, vertical = Spacing.space2),
                color = colors.onSurfaceVariant,
                style = typography.bodySmall,
            )
        }
    }
}

/**
 * One radio-style row: the whole row is the tap target with a minimum height of 56dp. Selection is
 * shown by a trailing check icon instead of a radio button.
 */
@Composable
private fun BankRow(
    icon: String,
    name: String,
    caption: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val colors = MonetaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = Spacing.space4),
        horizontalArrangement = Arrangement.spacedBy(Spacing.space3),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MtIcon(icon, tint = colors.onSurfaceVariant)
        Column(Modifier.weight(1f)) {
            Text(name, color = colors.onSurface, style = MonetaTheme.typography.bodyLarge)
            Text(caption, color = colors.onSurfaceVariant, style = MonetaTheme.typography.bodySmall)
        }
        if (selected) MtIcon("check", tint = colors.primary)
    }
}

/**
 * Builds the card field text from the bank name plus only the part of its source label before the
 * first " · ". For example, a label "A · B" gives "name · A", and a label without the separator is
 * used whole. When no bank is set, a fixed default text is returned.
 */
private fun bankFieldText(bank: Bank?): String =
    bank?.let { "${bankName(it)} · ${bankSourceLabel(it).substringBefore(" · ")}" }
        ?: "Не задан — по курсу ЦБ Армении"
