/*
 * Immutable goal record tying one category to a goal type, a money amount and an optional target
 * month.
 */
package app.moneta.core.model.budget

import app.moneta.core.model.category.CategoryId
import app.moneta.core.model.common.RecordMeta
import app.moneta.core.model.money.Money
import kotlinx.datetime.YearMonth

data class CategoryGoal(
    val id: CategoryGoalId,
    val categoryId: CategoryId,
    val type: GoalType,
    val amount: Money,
    val targetMonth: YearMonth?,
    val meta: RecordMeta
)
