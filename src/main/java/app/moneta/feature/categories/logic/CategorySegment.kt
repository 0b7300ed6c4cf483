package app.moneta.feature.categories.logic

/** Вкладки экрана категорий/тегов. */
enum class CategorySegment { Expenses, Incomes, Tags }
