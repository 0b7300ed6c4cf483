package app.moneta.core.model.category

/** Kind of a category: expense, income, or usable for both. */
enum class CategoryKind { EXPENSE, INCOME, BOTH }
