/*
 * Enumerates the warning kinds an ImportWarning carries alongside its affected-record count.
 */
package app.moneta.imports.zenmoney.model

enum class ImportWarningKind {
    MAIN_CURRENCY_DIFFERS,
    BUDGET_INCLUDES_PLANNED,
    LOAN_TERMS_INCOMPLETE,
    AMOUNTS_ROUNDED,
    REMINDER_POINTS_IGNORED,
    RECURRING_LINK_ONLY_ON_CREATE,
    TRANSFER_TAGS_AS_LABELS,
}
