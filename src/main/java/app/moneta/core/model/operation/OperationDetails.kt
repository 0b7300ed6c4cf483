/*
 * Models money operations as a sealed set of immutable variants, each checking its rules in init
 * so that any constructed instance already satisfies them. Expense and Income share checks through
 * package-level helpers, Transfer validates both sides and its accounts, and Debt adds a rule that
 * depends on its direction.
 */
package app.moneta.core.model.operation

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.Money
import app.moneta.core.model.payee.PayeeId

/**
 * Model of the operation.
 * Each [kind] has its own invariants — a violation is a [DomainException].
 */
sealed interface OperationDetails {
    /**
     * Each variant computes this in a getter instead of storing it, so it stays out of the data
     * classes' equals, hashCode, toString and copy.
     */
    val kind: OperationKind

    data class Expense(
        val accountId: AccountId,
        val amountMinor: Long,
        val categoryId: CategoryId?,
        val payeeId: PayeeId?,
        val original: Money? = null,
        val conversionSource: ConversionSource? = null,
    ) : OperationDetails {
        init {
            requirePositive(amountMinor)
            // Original and conversionSource must be both set or both null, and a set original
            // needs a positive amount, so an original of 0 fails here.
            requireOriginal(original, conversionSource)
        }

        override val kind get() = OperationKind.EXPENSE
    }

    data class Income(
        val accountId: AccountId,
        val amountMinor: Long,
        val categoryId: CategoryId?,
        val payeeId: PayeeId?,
        val original: Money? = null,
        val conversionSource: ConversionSource? = null,
    ) : OperationDetails {
        init {
            requirePositive(amountMinor)
            requireOriginal(original, conversionSource)
        }

        override val kind get() = OperationKind.INCOME
    }

    /** Transfer with separate amounts on the two sides. */
    data class Transfer(
        val fromAccountId: AccountId,
        val fromAmountMinor: Long,
        val toAccountId: AccountId,
        val toAmountMinor: Long,
        val categoryId: CategoryId?,
    ) : OperationDetails {
        init {
            requirePositive(fromAmountMinor)
            // Each side is checked on its own, so sending 10000 and receiving 9500 is accepted.
            requirePositive(toAmountMinor)
            if (fromAccountId == toAccountId) {
                throw DomainException.InvalidInput("Transfer accounts must differ")
            }
        }

        override val kind get() = OperationKind.TRANSFER
    }

    data class Debt(
        val accountId: AccountId,
        val amountMinor: Long,
        val direction: DebtDirection,
        val counterpartyId: PayeeId,
        val categoryId: CategoryId? = null,
    ) : OperationDetails {
        init {
            requirePositive(amountMinor)
            // Only a received debt must have no category; any other direction may carry one or
            // leave it null.
            if (direction == DebtDirection.RECEIVED && categoryId != null) {
                throw DomainException.InvalidInput("Received debt has no category")
            }
        }

        override val kind get() = OperationKind.DEBT
    }
}
