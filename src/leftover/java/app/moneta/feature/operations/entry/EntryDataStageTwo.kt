/*
 * Groups payees and tags with a map from account id to balance; if two balances share an account
 * id, the later one wins.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.model.account.AccountBalance
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.tag.Tag

private class EntryDataStageTwo {
    suspend operator fun invoke(
        payees: List<Payee>,
        tags: List<Tag>,
        balances: List<AccountBalance>,
    ) = Triple(payees, tags, balances.associate { it.accountId to it.balance })
}
