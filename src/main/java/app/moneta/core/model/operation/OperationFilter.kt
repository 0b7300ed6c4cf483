package app.moneta.core.model.operation

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.LocalDate

// Filtres de listing Operations (compte, categorie, tiers, tag, dates, type).
data class OperationFilter(
    val accountId: AccountId? = null,
    val categoryId: CategoryId? = null,
    // Filtre "non categorises".
    val onlyUncategorized: Boolean = false,
    val payeeId: PayeeId? = null,
    // Filtre sur un tag.
    val tagId: TagId? = null,
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    val kind: OperationKind? = null,
)
