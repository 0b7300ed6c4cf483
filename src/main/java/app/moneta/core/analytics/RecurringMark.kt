package app.moneta.core.analytics

/** Provenance of a recurring mark for an expense. */
enum class RecurringMark { RULE, DETECTED }
