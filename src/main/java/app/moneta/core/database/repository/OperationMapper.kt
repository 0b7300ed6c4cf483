/*
 * Converts operation details between the domain hierarchy and the flat columns of the `operation`
 * table, in both directions. Writing spreads each variant over an outcome side and an income side:
 * an expense fills only the outcome account and amount, an income fills only the income ones, a
 * transfer fills both, and a debt fills the side chosen by its direction. Reading parses the
 * stored kind name and rebuilds the variant from the same sides, so the two functions must stay in
 * step: a layout change in one needs the same change in the other.
 */
package app.moneta.core.database.repository

import app.moneta.core.database.internal.toUuid
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.ConversionSource
import app.moneta.core.model.operation.DebtDirection
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationKind
import app.moneta.core.model.payee.PayeeId

/**
 * Сериализует [OperationDetails] в колонки таблицы `operation`.
 */
internal fun OperationDetails.toColumns(): OperationColumns = when (this) {
    is OperationDetails.Expense -> OperationColumns(
        kind = kind.name,
        outcomeAccountId = accountId.value.toString(),
        outcomeAmount = amountMinor,
        incomeAccountId = null,
        incomeAmount = null,
        categoryId = categoryId?.value?.toString(),
        payeeId = payeeId?.value?.toString(),
        originalAmount = original?.amountMinor,
        originalCurrency = original?.currency?.value,
        conversionSource = conversionSource?.name,
    )

    is OperationDetails.Income -> OperationColumns(
        kind = kind.name,
        outcomeAccountId = null,
        outcomeAmount = null,
        incomeAccountId = accountId.value.toString(),
        incomeAmount = amountMinor,
        categoryId = categoryId?.value?.toString(),
        payeeId = payeeId?.value?.toString(),
        originalAmount = original?.amountMinor,
        originalCurrency = original?.currency?.value,
        conversionSource = conversionSource?.name,
    )

    is OperationDetails.Transfer -> OperationColumns(
        kind = kind.name,
        outcomeAccountId = fromAccountId.value.toString(),
        outcomeAmount = fromAmountMinor,
        incomeAccountId = toAccountId.value.toString(),
        incomeAmount = toAmountMinor,
        categoryId = categoryId?.value?.toString(),
        payeeId = null,
    )

    is OperationDetails.Debt -> when (direction) {
        // A given debt is stored like an expense, on the outcome side. detailsFromColumns reads a
        // DEBT row with a non-null outcome account as GIVEN, so writing this account to the income
        // side would flip the direction when the row is read back.
        DebtDirection.GIVEN -> OperationColumns(
            kind = kind.name,
            outcomeAccountId = accountId.value.toString(),
            outcomeAmount = amountMinor,
            incomeAccountId = null,
            incomeAmount = null,
            categoryId = categoryId?.value?.toString(),
            payeeId = counterpartyId.value.toString(),
        )

        // Для полученного долга категория не сохраняется.
        DebtDirection.RECEIVED -> OperationColumns(
            kind = kind.name,
            outcomeAccountId = null,
            outcomeAmount = null,
            incomeAccountId = accountId.value.toString(),
            incomeAmount = amountMinor,
            categoryId = null,
            payeeId = counterpartyId.value.toString(),
        )
    }
}

/**
 * Восстанавливает [OperationDetails] из колонок таблицы `operation`. Вариант иерархии задаёт `kind`; для долга
 * наличие `outcome_account_id` определяет направление.
 */
internal fun detailsFromColumns(
    kind: String,
    outcomeAccountId: String?,
    outcomeAmount: Long?,
    incomeAccountId: String?,
    incomeAmount: Long?,
    categoryId: String?,
    payeeId: String?,
    originalAmount: Long? = null,
    originalCurrency: String? = null,
    conversionSource: String? = null,
): OperationDetails {
    // Ids are stored as strings and turned back into UUIDs. A null column becomes a null id rather
    // than an error.
    val category = categoryId?.let { CategoryId(it.toUuid()) }
    val counterparty = payeeId?.let { PayeeId(it.toUuid()) }
    // If the original amount is present but the currency column is null, the `!!` throws
    // NullPointerException. A null original amount gives no original money, whatever the currency
    // column holds.
    val original = originalAmount?.let { originalAmount ->
        Money(originalAmount, CurrencyCode(originalCurrency!!))
    }
    // Enum names are parsed with valueOf, which throws IllegalArgumentException on a name that is
    // not a constant. The same holds for kind on the next line.
    val conversionSourceDomain = conversionSource?.let { ConversionSource.valueOf(it) }
    return when (OperationKind.valueOf(kind)) {
        // Each branch reads only the sides its variant was written to and applies `!!` to the
        // required columns. A row with the expected side empty fails with NullPointerException
        // instead of producing an operation without an account.
        OperationKind.EXPENSE -> OperationDetails.Expense(
            accountId = AccountId(outcomeAccountId!!.toUuid()),
            amountMinor = outcomeAmount!!,
            categoryId = category,
            payeeId = counterparty,
            original = original,
            conversionSource = conversionSourceDomain,
        )

        OperationKind.INCOME -> OperationDetails.Income(
            accountId = AccountId(incomeAccountId!!.toUuid()),
            amountMinor = incomeAmount!!,
            categoryId = category,
            payeeId = counterparty,
            original = original,
            conversionSource = conversionSourceDomain,
        )

        // A transfer needs all four side columns. The payee column is not read, which matches the
        // null that toColumns writes for it.
        OperationKind.TRANSFER -> OperationDetails.Transfer(
            fromAccountId = AccountId(outcomeAccountId!!.toUuid()),
            fromAmountMinor = outcomeAmount!!,
            toAccountId = AccountId(incomeAccountId!!.toUuid()),
            toAmountMinor = incomeAmount!!,
            categoryId = category,
        )

        // The direction is not stored; it is recovered from which side holds the account. For
        // example, an outcome account set with the income side null gives GIVEN with the outcome
        // amount. Otherwise the income side is read as RECEIVED.
        OperationKind.DEBT -> if (outcomeAccountId != null) {
            OperationDetails.Debt(
                accountId = AccountId(outcomeAccountId.toUuid()),
                amountMinor = outcomeAmount!!,
                direction = DebtDirection.GIVEN,
                counterpartyId = counterparty!!,
                categoryId = category,
            )
        } else {
            // No category is passed, which mirrors the null that toColumns writes for a received
            // debt. The counterparty is required, so a debt row without a payee throws.
            OperationDetails.Debt(
                accountId = AccountId(incomeAccountId!!.toUuid()),
                amountMinor = incomeAmount!!,
                direction = DebtDirection.RECEIVED,
                counterpartyId = counterparty!!,
            )
        }
    }
}
