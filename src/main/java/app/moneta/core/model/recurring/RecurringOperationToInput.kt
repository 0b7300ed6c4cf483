/*
 * Copies a recurring operation's details, comment, rule and trackFrom into an input.
 */
@file:JvmName("RecurringOperationKt")

package app.moneta.core.model.recurring

fun RecurringOperation.toInput(): RecurringOperationInput =
    RecurringOperationInput(details, comment, rule, trackFrom)
