/*
 * Pairs an AccountInput with its source zenId, an expected Money balance and a zenChanged Instant.
 */
package app.moneta.imports.zenmoney.model

import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.money.Money
import kotlin.time.Instant

data class MappedAccount(
    val zenId: String,
    val input: AccountInput,
    val expectedBalance: Money,
    val zenChanged: Instant,
)
