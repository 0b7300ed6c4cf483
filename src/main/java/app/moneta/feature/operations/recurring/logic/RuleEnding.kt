package app.moneta.feature.operations.recurring.logic

/** How a repeating rule stops. */
enum class RuleEnding { Never, Date, Count }
