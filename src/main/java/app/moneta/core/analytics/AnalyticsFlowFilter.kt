/*
 * Describes which analytics flows to select: a required period plus optional criteria, each null
 * one imposing no restriction.
 */
package app.moneta.core.analytics

import app.moneta.core.model.account.AccountId
import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.model.tag.TagId
import kotlinx.datetime.LocalDate

/**
 * A null type still leaves out income, and includeSubcategories matters only when categoryId is
 * set.
 */
data class AnalyticsFlowFilter(
    val period: AnalyticsPeriod,
    val type: FlowType? = null,
    val categoryId: CategoryId? = null,
    val includeSubcategories: Boolean = true,
    val tagId: TagId? = null,
    val accountId: AccountId? = null,
    val payeeId: PayeeId? = null,
    val date: LocalDate? = null,
)
