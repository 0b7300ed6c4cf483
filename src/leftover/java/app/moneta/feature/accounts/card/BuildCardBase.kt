/*
 * Builds a CardBase for one account from the full account list, a day with its balances, recent
 * operations and categories.
 */
package app.moneta.feature.accounts.card

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountBalance
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.operation.Operation
import kotlinx.datetime.LocalDate

/**
 * The day's balances become a map keyed by account id; if two balances share an id, the later one
 * in the list wins.
 */
private suspend fun buildCardBase(
  account: Account,
  all: List<Account>,
  today: Pair<LocalDate, List<AccountBalance>>,
  recent: List<Operation>,
  categories: List<Category>,
): CardBase = CardBase(
  today = today.first,
  account = account,
  allAccounts = all,
  todayBalances = today.second.associate { it.accountId to it.balance },
  recentOperations = recent,
  categories = categories,
)
