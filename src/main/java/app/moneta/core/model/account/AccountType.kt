/*
 * Lists the five kinds of account a record can be.
 */
package app.moneta.core.model.account

enum class AccountType { CASH, CARD, BANK_ACCOUNT, DEPOSIT, LOAN }
