package app.moneta.core.budget

import app.moneta.core.model.category.CategoryId

/** Contributions accumulated for one month, by row. */
internal class MonthBucket {
    val inflow: MutableList<BreakdownLine> = mutableListOf()
    /**
     * A linked map keeps categories in the order their first line arrived.
     */
    val activity: LinkedHashMap<CategoryId, MutableList<BreakdownLine>> = linkedMapOf()
    val warnings: MutableList<BudgetWarning> = mutableListOf()
}
