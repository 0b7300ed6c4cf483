package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.recurring.RecurringOperation
import app.moneta.feature.operations.entry.debt.DebtDraft
import app.moneta.feature.operations.entry.debt.DebtEntryKind

import kotlin.collections.emptySet

import kotlinx.datetime.LocalDate

/**
 * Драфт формы для поста по [rule]: детали и комментарий правила на дату [today], помеченный нетронутым.
 * `null`, если детали правила не собираются в драфт (см. EntryDraft.fromDetails).
 */
internal fun postDraft(rule: RecurringOperation, today: LocalDate, accounts: List<Account>): EntryDraft? =
    EntryDraft.fromDetails(rule.details, today, rule.comment, emptySet(), accounts)
        ?.copy(pristine = true)

/**
 * Драфт долга для поста по debt-правилу [rule] на дату [today]; `null`, если правило не долговое.
 * Масштаб суммы берётся по валюте счёта, без найденного счёта — 2 знака.
 */
internal fun debtPostDraft(
    rule: RecurringOperation,
    today: LocalDate,
    accounts: List<Account>,
): DebtDraft? {
    // Only debt rules produce a debt draft; any other kind returns null before any account lookup.
    val details = rule.details as? OperationDetails.Debt ?: return null
    val account = accounts.firstOrNull { it.id == details.accountId }
    // An account missing from accounts still yields a draft, with the amount read as two decimals.
    val unit = if (account != null) CurrencyMinorUnits.of(account.currency) else 2
    return DebtDraft(
        kind = if (details.direction == DebtDirection.GIVEN) DebtEntryKind.GIVE else DebtEntryKind.TAKE,
        personId = details.counterpartyId,
        newPersonName = null,
        accountId = details.accountId,
        amount = AmountExpression.ofMinor(details.amountMinor, unit),
        date = today,
        categoryId = details.categoryId,
        comment = rule.comment,
    )
}

/**
 * Введённая сумма долга положительна и отличается от суммы debt-правила [rule].
 */
internal fun debtAmountDiffers(rule: RecurringOperation, typedMinor: Long): Boolean =
    typedMinor > 0L && typedMinor != (rule.details as OperationDetails.Debt).amountMinor

/**
 * Разница между постом из [draft] и правилом [rule] по сумме списания, в валюте плательщика.
 * `null`, если драфт невалиден, валюты плательщика (или получателя перевода) разошлись,
 * валюта плательщика неизвестна или суммы списания нет (долг).
 */
internal fun postChange(draft: EntryDraft, accounts: List<Account>, rule: RecurringOperation): PostChange? {
    // Валюта счёта с данным id; null, если id нет или счёт не найден.
    fun currencyOf(list: List<Account>, id: AccountId?): CurrencyCode? {
        if (id == null) return null
        return list.firstOrNull { it.id == id }?.currency
    }

    // An invalid draft cannot be compared with the rule.
    val input = (draft.toInput(accounts) as? EntryResult.Valid)?.input ?: return null
    val postDetails = input.details
    val ruleDetails = rule.details
    val postPayer = currencyOf(accounts, payingAccount(postDetails))
    val rulePayer = currencyOf(accounts, payingAccount(ruleDetails))
    // Currencies are compared, not account ids, so switching to another account in the same
    // currency still compares. Two nulls pass this check and are rejected at the payer lookup
    // below.
    if (postPayer != rulePayer) return null
    // Transfers also need matching receiving currencies. If the post and the rule are of different
    // kinds, only the paying currency is checked.
    if (postDetails is OperationDetails.Transfer && ruleDetails is OperationDetails.Transfer &&
        currencyOf(accounts, postDetails.toAccountId) != currencyOf(accounts, ruleDetails.toAccountId)
    ) return null
    val payer = currencyOf(accounts, payingAccount(ruleDetails)) ?: return null
    // Debts have no debit amount, so a debt on either side gives null.
    val postAmountMinor = fromMinor(postDetails) ?: return null
    val ruleAmountMinor = fromMinor(ruleDetails) ?: return null
    // Same requires equal debit amounts and equal receive amounts. For non-transfers both receive
    // amounts are null and compare equal. A transfer whose only change is the received amount
    // gives Differs with a zero delta.
    if (postAmountMinor == ruleAmountMinor && (postDetails as? OperationDetails.Transfer)?.toAmountMinor ==
        (ruleDetails as? OperationDetails.Transfer)?.toAmountMinor
    ) return PostChange.Same
    return PostChange.Differs(Money(postAmountMinor - ruleAmountMinor, payer))
}

/**
 * Детали с суммами из [typed], если вид операции тот же; иначе детали без изменений.
 */
internal fun OperationDetails.withAmountsOf(typed: OperationDetails): OperationDetails = when {
    this is OperationDetails.Expense && typed is OperationDetails.Expense ->
        copy(amountMinor = typed.amountMinor)

    this is OperationDetails.Income && typed is OperationDetails.Income ->
        copy(amountMinor = typed.amountMinor)

    // Both sides of a transfer are taken, so the received amount follows the typed one.
    this is OperationDetails.Transfer && typed is OperationDetails.Transfer ->
        copy(fromAmountMinor = typed.fromAmountMinor, toAmountMinor = typed.toAmountMinor)

    this is OperationDetails.Debt && typed is OperationDetails.Debt ->
        copy(amountMinor = typed.amountMinor)

    else -> this
}

/** Счёт, с которого списывается сумма; для долга — null. */
internal fun payingAccount(details: OperationDetails): AccountId? = when (details) {
    is OperationDetails.Expense -> details.accountId
    is OperationDetails.Income -> details.accountId
    is OperationDetails.Transfer -> details.fromAccountId
    is OperationDetails.Debt -> null
}

/** Сумма списания в минорных единицах; для долга — null. */
internal fun fromMinor(details: OperationDetails): Long? = when (details) {
    is OperationDetails.Expense -> details.amountMinor
    is OperationDetails.Income -> details.amountMinor
    is OperationDetails.Transfer -> details.fromAmountMinor
    is OperationDetails.Debt -> null
}

/** Категория операции. */
internal fun categoryOf(details: OperationDetails) = when (details) {
    is OperationDetails.Expense -> details.categoryId
    is OperationDetails.Income -> details.categoryId
    is OperationDetails.Transfer -> details.categoryId
    is OperationDetails.Debt -> details.categoryId
}
