/*
 * Defines three error kinds, for input that is not a number, not positive, or dated in the future.
 */
package app.moneta.feature.currency.history

enum class ManualRateError { NOT_A_NUMBER, NOT_POSITIVE, FUTURE_DATE }
