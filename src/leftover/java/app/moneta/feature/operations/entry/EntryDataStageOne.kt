/*
 * Bundles the three loaded lists into one Triple, unchanged and in argument order, so a later
 * stage can take them as a single value.
 */
package app.moneta.feature.operations.entry

import app.moneta.core.model.account.Account
import app.moneta.core.model.category.Category
import app.moneta.core.model.operation.Operation

private class EntryDataStageOne {
    suspend operator fun invoke(
        accounts: List<Account>,
        operations: List<Operation>,
        categories: List<Category>,
    ) = Triple(accounts, operations, categories)
}
