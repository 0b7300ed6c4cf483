package app.moneta.imports.zenmoney.model

/** Стадии для обратной связи прогресса. */
enum class ImportStage {
    /**
     * Declaration order fixes ordinals and compareTo, so reordering changes stage comparisons.
     */
    SETTINGS, ACCOUNTS, CATEGORIES, LABELS, PAYEES, RECURRING,
    OPERATIONS, ALLOCATIONS, RATES, BALANCE_CHECK,
}
