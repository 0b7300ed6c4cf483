package app.moneta.imports.zenmoney.model

/** Why a per-entity skip happened. */
enum class SkipReason {
    /**
     * Each skip pairs one of these values with an EntityKind in MappedSkip. Declaration order sets
     * ordinal and natural sort order, so inserting or moving a value changes both.
     */
    ZEN_DELETED,
    ACCOUNT_DELETED_LOCALLY,
    ACCOUNT_NOT_IMPORTED,
    CATEGORY_DELETED_LOCALLY,
    COUNTERPARTY_MISSING,
    COUNTERPARTY_DELETED_LOCALLY,
    UNSUPPORTED_SHAPE,

    /** A record whose currency differs from its account's currency. */
    CURRENCY_MISMATCH,

    /** A record's `instrument` id the importer does not know. */
    UNKNOWN_INSTRUMENT,
    INVALID_AMOUNT,
    BUDGET_ZERO,
    BUDGET_INCOME_NOT_MOVED,

    /** A budget total row. */
    BUDGET_TOTAL_ROW,
    BUDGET_NO_CATEGORY,

    /** The budget lies before the imported history. */
    BUDGET_BEFORE_HISTORY,

    /** The user's local budget value is kept instead of the source value. */
    BUDGET_USER_VALUE_KEPT,

    /** Not selected in the recurring review list. */
    REMINDER_NOT_SELECTED,
    REMINDER_ONE_TIME,

    /** The local copy of the record was edited after the source's change. */
    LOCAL_EDIT_NEWER,

    /** The source changed the currency of an account whose currency is locked locally. */
    ACCOUNT_CURRENCY_LOCKED,

    /** The local version of an account is kept. */
    ACCOUNT_KEPT_LOCAL,

    /** The budget's currency differs from the expected currency. */
    BUDGET_CURRENCY_DIFFERS,

    /** The record was refused when it was stored. */
    RECORD_REJECTED,
}
