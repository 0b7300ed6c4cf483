/*
 * Lists the two card payment systems as enum constants.
 */
package app.moneta.core.model.account

enum class PaymentSystem { VISA, MASTERCARD }
