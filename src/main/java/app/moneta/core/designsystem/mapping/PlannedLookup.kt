/*
 * Indexes accounts, categories and payees by their ids in three maps, so the references in a
 * planned entry can be resolved; the companion factory builds these maps from plain lists.
 */
package app.moneta.core.designsystem.mapping

import app.moneta.core.model.account.Account
import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.Category
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.Payee
import app.moneta.core.model.payee.PayeeId

/**
 * Счета, категории и получатели по идентификатору — для поиска по ссылкам
 * плановой записи.
 */
class PlannedLookup(
    val accounts: Map<AccountId, Account>,
    val categories: Map<CategoryId, Category>,
    val payees: Map<PayeeId, Payee>,
) {
    companion object {
        /**
         * If a list holds duplicate ids, associateBy keeps the last item for each one; empty lists
         * give empty maps.
         */
        fun of(
            accounts: List<Account>,
            categories: List<Category>,
            payees: List<Payee>,
        ): PlannedLookup = PlannedLookup(
            accounts.associateBy { it.id },
            categories.associateBy { it.id },
            payees.associateBy { it.id },
        )
    }
}
