/*
 * Runs existence checks and cross-field validation against the database before an operation is
 * stored. Each require function looks up a row by id and throws DomainException.NotFound naming
 * the entity when no row is found.
 */
package app.moneta.core.database.repository

import app.moneta.core.database.Account
import app.moneta.core.database.Category
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.model.common.DomainException
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.tag.TagId

internal fun MonetaDatabase.requireAccount(id: String): Account =
    accountQueries.selectById(id).executeAsOneOrNull() ?: throw DomainException.NotFound("Account", id)

internal fun MonetaDatabase.requireCategory(id: String): Category =
    categoryQueries.selectById(id).executeAsOneOrNull() ?: throw DomainException.NotFound("Category", id)

/**
 * Only confirms the row exists and returns nothing; requireTag works the same way.
 */
internal fun MonetaDatabase.requirePayee(id: String) {
    payeeQueries.selectById(id).executeAsOneOrNull() ?: throw DomainException.NotFound("Payee", id)
}

internal fun MonetaDatabase.requireTag(id: String) {
    tagQueries.selectById(id).executeAsOneOrNull() ?: throw DomainException.NotFound("Tag", id)
}

internal fun MonetaDatabase.validateDetails(details: OperationDetails, tagIds: Set<TagId> = emptySet()) {
    val columns = details.toColumns()
    // Accounts are fetched first because their currencies feed the original-currency and transfer
    // checks below.
    val out = columns.outcomeAccountId?.let { requireAccount(it) }
    val income = columns.incomeAccountId?.let { requireAccount(it) }
    columns.categoryId?.let {
        if (requireCategory(it).is_system != 0L) {
            throw DomainException.InvalidInput("Operations cannot use the system category; leave it empty")
        }
    }
    columns.payeeId?.let { requirePayee(it) }
    tagIds.forEach { requireTag(it.value.toString()) }
    // Compared with the outcome account's currency, or the income account's when there is no
    // outcome account; for example, a USD outcome account with original currency USD is rejected.
    columns.originalCurrency?.let { cur ->
        if (cur == (out ?: income)?.currency) {
            throw DomainException.InvalidInput("Original amount must be in a currency other than the account's")
        }
    }
    // For example, a EUR outcome of 500 with a EUR income of 450 fails, while a EUR-to-USD
    // transfer may carry different amounts.
    if (out != null && income != null && out.currency == income.currency && columns.outcomeAmount != columns.incomeAmount) {
        throw DomainException.InvalidInput("Same-currency transfer must have equal amounts")
    }
}
