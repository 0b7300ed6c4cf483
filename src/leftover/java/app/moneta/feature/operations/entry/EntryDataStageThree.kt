/*
 * Builds the final EntryData from the two Triples made by the earlier stages, copying each part
 * into its matching named field.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.money.Money
import app.moneta.core.model.operation.Operation
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.tag.Tag

private class EntryDataStageThree {
    suspend operator fun invoke(
        first: Triple<List<Account>, List<Operation>, List<Category>>,
        second: Triple<List<Payee>, List<Tag>, Map<AccountId, Money>>,
    ): EntryData {
        val (accounts, operations, categories) = first
        // The balance map in the second Triple is already keyed by account, so it passes straight
        // through as balanceByAccount.
        val (payees, tags, balances) = second
        return EntryData(
            accounts = accounts,
            operations = operations,
            categories = categories,
            payees = payees,
            tags = tags,
            balanceByAccount = balances,
        )
    }
}
