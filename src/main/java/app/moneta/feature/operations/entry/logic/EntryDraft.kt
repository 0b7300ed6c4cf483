/*
 * Holds the editable state of an operation entry form and converts it in both directions. toInput
 * checks the draft against an account list and builds an OperationInput for saving, while the
 * companion builds drafts from scratch or from stored operation details. Checks run in a fixed
 * order: source account, then destination account for transfers, then distinct accounts, then
 * amounts, and the first failure returns EntryResult.Invalid. Amounts stay as AmountExpression
 * values and are evaluated only at save time, each with the minor-unit digits of the currency it
 * belongs to.
 */
package app.moneta.feature.operations.entry.logic

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.CurrencyMinorUnits
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.tag.TagId

import kotlinx.datetime.LocalDate

/**
 * Полный черновик ввода операции: вид, дата, счета, сумма, категория, тэги, мультивалютность.
 */
data class EntryDraft(
    val kind: EntryKind,
    val date: LocalDate,
    val accountId: AccountId?,
    val toAccountId: AccountId?,
    /** Сумма операции: в валюте [currency], если она задана, иначе в валюте счета-источника. */
    val amount: AmountExpression,
    /** Сумма в валюте счета-получателя перевода либо, при мультивалютности, сумма в валюте счета. */
    val toAmount: AmountExpression,
    /** Активное поле ввода суммы. */
    val focusedField: AmountSlot,
    val categoryId: CategoryId?,
    val categoryTouched: Boolean,
    val payeeId: PayeeId?,
    val tagIds: Set<TagId>,
    val comment: String,
    /** Валюта сумм операции, когда она в другой нежели у счета (мультивалютность). */
    val currency: CurrencyCode? = null,
    val accountAmountManual: Boolean = false,
    val conversionSource: ConversionSource? = null,
    /** Признак нетронутого черновика. */
    val pristine: Boolean = false,
) {
    /** Проверяет черновик и собирает [OperationInput] для сохранения, либо возвращает ошибку ввода. */
    fun toInput(accounts: List<Account>, isEdit: Boolean = false): EntryResult {
        // A null accountId matches no account, so it also ends here with NoAccount.
        val from = accounts.firstOrNull { it.id == accountId }
            ?: return EntryResult.Invalid(EntryError.NoAccount)
        // Only transfers resolve a destination. For expense and income a leftover toAccountId is
        // ignored.
        val to: Account? = if (kind == EntryKind.Transfer) {
            accounts.firstOrNull { it.id == toAccountId }
                ?: return EntryResult.Invalid(EntryError.NoAccount)
        } else null
        // to is non-null only for transfers, so this check never fires for other kinds.
        if (to != null && to.id == from.id) return EntryResult.Invalid(EntryError.SameAccount)

        // Мультивалютность — только расход/доход, в валюте, отличной от счета.
        val currencyCtx = currency?.takeIf { kind != EntryKind.Transfer && it != from.currency }

        // The scale comes from the operation currency when multicurrency is active, otherwise from
        // the source account. For example, an expense with currency set to the account's own
        // currency gets a null currencyCtx from takeIf and is handled as single-currency.
        val sourceMinor = when (val r = amount.evaluate(CurrencyMinorUnits.of(currencyCtx ?: from.currency))) {
            is AmountResult.Value -> r.minor
            // An empty first field reports NoAmount. NotPositive and TooLarge are reported the
            // same way whichever field produced them.
            AmountResult.Empty -> return EntryResult.Invalid(EntryError.NoAmount)
            AmountResult.NotPositive -> return EntryResult.Invalid(EntryError.NotPositive)
            AmountResult.TooLarge -> return EntryResult.Invalid(EntryError.TooLarge)
        }

        // These three values are each assigned exactly once in one of the two branches below.
        val original: Money?
        val conversion: ConversionSource?
        val amountForAccount: Long
        // In the foreign-currency case the typed amount is kept as original Money, and the account
        // is charged the second field, read in the account's own digits.
        if (currencyCtx != null) {
            // Расход/доход в чужой валюте: сумма счета берётся из второй строки.
            original = Money(sourceMinor, currencyCtx)
            // A draft without a conversion source is saved as MANUAL.
            conversion = conversionSource ?: ConversionSource.MANUAL
            amountForAccount = when (val r = toAmount.evaluate(CurrencyMinorUnits.of(from.currency))) {
                is AmountResult.Value -> r.minor
                // An empty account-currency field gets its own error, NoAccountAmount, so it can
                // be told apart from an empty main amount.
                AmountResult.Empty -> return EntryResult.Invalid(EntryError.NoAccountAmount)
                AmountResult.NotPositive -> return EntryResult.Invalid(EntryError.NotPositive)
                AmountResult.TooLarge -> return EntryResult.Invalid(EntryError.TooLarge)
            }
        } else {
            // Single-currency operations carry no original and no conversion source, and the
            // account is charged exactly the typed amount.
            original = null
            conversion = null
            amountForAccount = sourceMinor
        }

        val details = when (kind) {
            // Expense and Income carry the same fields; only the details type differs.
            EntryKind.Expense -> OperationDetails.Expense(
                accountId = from.id,
                amountMinor = amountForAccount,
                categoryId = categoryId,
                payeeId = payeeId,
                original = original,
                conversionSource = conversion,
            )
            EntryKind.Income -> OperationDetails.Income(
                accountId = from.id,
                amountMinor = amountForAccount,
                categoryId = categoryId,
                payeeId = payeeId,
                original = original,
                conversionSource = conversion,
            )
            // Transfers never use currencyCtx, and payee, currency and conversion source are not
            // saved for them.
            EntryKind.Transfer -> {
                // This cannot throw, because the transfer branch above either resolved to or
                // already returned NoAccount.
                requireNotNull(to)
                // Accounts in the same currency receive exactly the sent amount and toAmount is
                // ignored. Otherwise toAmount is read in the destination's digits, and an empty
                // value gives NoToAmount.
                val toMinor = if (to.currency == from.currency) {
                    sourceMinor
                } else {
                    when (val r = toAmount.evaluate(CurrencyMinorUnits.of(to.currency))) {
                        is AmountResult.Value -> r.minor
                        AmountResult.Empty -> return EntryResult.Invalid(EntryError.NoToAmount)
                        AmountResult.NotPositive -> return EntryResult.Invalid(EntryError.NotPositive)
                        AmountResult.TooLarge -> return EntryResult.Invalid(EntryError.TooLarge)
                    }
                }
                // Категория у перевода — только когда правило допускает её (TransferOptional); иначе null.
                val categoryForTransfer = categoryId.takeIf {
                    // The category is kept only when CategoryRule returns TransferOptional for
                    // this pair of accounts; in every other mode the saved category is null.
                    CategoryRule.modeFor(kind, from, to) == CategoryMode.TransferOptional
                }
                OperationDetails.Transfer(
                    fromAccountId = from.id,
                    fromAmountMinor = sourceMinor,
                    toAccountId = to.id,
                    toAmountMinor = toMinor,
                    categoryId = categoryForTransfer,
                )
            }
        }
        // A comment that is empty or only whitespace is stored as null, and tagIds are passed
        // through unchanged.
        return EntryResult.Valid(
            OperationInput(
                date = date,
                details = details,
                comment = comment.trim().ifEmpty { null },
                tagIds = tagIds,
            ),
        )
    }

    /**
     * fromDetails starts each draft from empty with categoryTouched set to true and with the given
     * tags and comment, turning a null comment into an empty string. Debt details produce no
     * draft. A transfer's two amounts are formatted with the digits of their own accounts.
     */
    companion object {
        /**
         * This digit count is used when an account id is not present in the list passed in.
         */
        private const val DEFAULT_MINOR_DIGITS = 2

        /** Пустой черновик расхода с заданными датой, счетом и категорией; активное поле — «из счета». */
        fun empty(date: LocalDate, accountId: AccountId?, categoryId: CategoryId?): EntryDraft =
            EntryDraft(
                kind = EntryKind.Expense,
                date = date,
                accountId = accountId,
                toAccountId = null,
                amount = AmountExpression(),
                toAmount = AmountExpression(),
                focusedField = AmountSlot.From,
                categoryId = categoryId,
                categoryTouched = false,
                payeeId = null,
                tagIds = emptySet(),
                comment = "",
            )

        /** Черновик под правку операции; null для [OperationDetails.Debt]. */
        fun fromOperation(operation: Operation, accounts: List<Account>): EntryDraft? =
            fromDetails(operation.details, operation.date, operation.comment, operation.tagIds, accounts)

        /** Черновик из деталей операции. Null для [OperationDetails.Debt]. */
        fun fromDetails(
            details: OperationDetails,
            date: LocalDate,
            comment: String?,
            tagIds: Set<TagId>,
            accounts: List<Account>,
        ): EntryDraft? { val base = empty(date, null, null).copy(categoryTouched = true, tagIds = tagIds, comment = comment ?: ""); return when (details) {
            is OperationDetails.Expense -> base.copy(
                kind = EntryKind.Expense,
                accountId = details.accountId,
                categoryId = details.categoryId,
                payeeId = details.payeeId,
            ).withAmounts(details.accountId, details.amountMinor, details.original, details.conversionSource, accounts)
            is OperationDetails.Income -> base.copy(
                kind = EntryKind.Income,
                accountId = details.accountId,
                categoryId = details.categoryId,
                payeeId = details.payeeId,
            ).withAmounts(details.accountId, details.amountMinor, details.original, details.conversionSource, accounts)
            is OperationDetails.Transfer -> base.copy(
                kind = EntryKind.Transfer,
                accountId = details.fromAccountId,
                toAccountId = details.toAccountId,
                amount = AmountExpression.ofMinor(details.fromAmountMinor, accounts.digits(details.fromAccountId)),
                toAmount = AmountExpression.ofMinor(details.toAmountMinor, accounts.digits(details.toAccountId)),
                categoryId = details.categoryId,
            )
            is OperationDetails.Debt -> null
        } }

        /**
         * Суммы расхода/дохода. Для мультивалютной операции [amount] — в валюте операции,
         * [toAmount] — сумма счета; курс считается ручным для MANUAL и IMPORT.
         */
        private fun EntryDraft.withAmounts(
            accountId: AccountId,
            amountMinor: Long,
            original: Money?,
            conversionSource: ConversionSource?,
            accounts: List<Account>,
        ): EntryDraft = if (original == null) {
            // Single-currency: only amount is filled, in the account's digits, while toAmount
            // stays empty and currency stays null.
            copy(amount = AmountExpression.ofMinor(amountMinor, accounts.digits(accountId)))
        } else {
            // Multicurrency: amount is filled in the original currency's digits and toAmount holds
            // the account sum with padFraction. accountAmountManual is true only for MANUAL or
            // IMPORT, and pristine marks the loaded values as untouched.
            copy(
                amount = AmountExpression.ofMinor(original.amountMinor, CurrencyMinorUnits.of(original.currency)),
                toAmount = AmountExpression.ofMinor(amountMinor, accounts.digits(accountId),
                    padFraction = true),
                currency = original.currency,
                accountAmountManual = conversionSource == ConversionSource.MANUAL ||
                    conversionSource == ConversionSource.IMPORT,
                conversionSource = conversionSource,
                pristine = true,
            )
        }

        /**
         * Looks up the account's currency and returns its minor-unit digits. For an id missing
         * from the list it returns DEFAULT_MINOR_DIGITS, which is 2.
         */
        private fun List<Account>.digits(id: AccountId): Int = firstOrNull { it.id == id }?.currency?.let(CurrencyMinorUnits::of) ?: DEFAULT_MINOR_DIGITS
    }
}
