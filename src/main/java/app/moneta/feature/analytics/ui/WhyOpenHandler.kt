/*
 * Turns a category, an optional payee and a subcategory flag into navigation to the analytics
 * operations route; as a function type it can be passed on as a plain callback.
 */
package app.moneta.feature.analytics.ui

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.payee.PayeeId
import app.moneta.core.navigation.AnalyticsOpsRoute
import app.moneta.feature.analytics.navigation.ReportNav

/**
 * Открывает операции по категории и, если задан, по получателю.
 */
internal class WhyOpenHandler(private val nav: ReportNav) : (PayeeId?, CategoryId, Boolean) -> Unit {
    override fun invoke(
        payeeId: PayeeId?,
        categoryId: CategoryId,
        includeSubcategories: Boolean,
    ) {
        // The route takes ids as strings, and a null payee stays null there.
        nav.open(
            AnalyticsOpsRoute(
                categoryId = categoryId.value.toString(),
                includeSubcategories = includeSubcategories,
                payeeId = payeeId?.value?.toString(),
            )
        )
    }
}
