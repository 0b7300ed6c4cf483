package app.moneta.sync.protocol.merge

/**
 * Stable identifier of an entity. These are PROTOCOL names — they go on the wire as-is.
 * Only the entities that participate in sync have a type.
 */
enum class EntityType { ACCOUNT, CATEGORY, PAYEE, TAG, OPERATION, RECURRING_OPERATION, RECURRING_OCCURRENCE, BUDGET_ALLOCATION, CATEGORY_GOAL, EXCHANGE_RATE, SETTING, HIDDEN_RECURRING_PATTERN }
