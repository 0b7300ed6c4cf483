package app.moneta.core.database.internal

/**
 * Логическое имя таблицы. change-log ссылается на записи по `(entity_type, entity_id)`.
 * Хранится в виде имени перечисления, поэтому порядок объявления безопасен.
 */
internal enum class EntityType {
    /**
     * Stored as names in the change log, so renaming a constant breaks matching with rows already
     * logged.
     */
    ACCOUNT,
    CATEGORY,
    PAYEE,
    TAG,
    OPERATION,
    RECURRING_OPERATION,
    BUDGET_ALLOCATION,
    CATEGORY_GOAL,
    EXCHANGE_RATE,
    SETTING,
    HIDDEN_RECURRING_PATTERN,
    RECURRING_OCCURRENCE,
}
