/*
 * Shared checks for the operation variants, which throw InvalidInput on failure and return nothing
 * on success.
 */
@file:JvmName("OperationDetailsKt")

package app.moneta.core.model.operation

import app.moneta.core.model.common.DomainException
import app.moneta.core.model.money.Money

internal fun requirePositive(amountMinor: Long) {
    if (amountMinor <= 0L) throw DomainException.InvalidInput("Amount must be positive: $amountMinor")
}

internal fun requireOriginal(original: Money?, source: ConversionSource?) {
    // True when exactly one of the two is null, such as an original amount with no source.
    if ((original == null) != (source == null)) {
        throw DomainException.InvalidInput("Original amount and its conversion source go together")
    }
    if (original != null) requirePositive(original.amountMinor)
}
