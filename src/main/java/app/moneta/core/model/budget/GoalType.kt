/*
 * Lists the three kinds of goal a category goal can have.
 */
package app.moneta.core.model.budget

enum class GoalType {
    MONTHLY_AMOUNT,
    TARGET_AMOUNT,
    TARGET_BY_DATE
}
