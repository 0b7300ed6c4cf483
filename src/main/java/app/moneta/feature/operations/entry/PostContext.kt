package app.moneta.feature.operations.entry

import app.moneta.core.model.recurring.RecurringOperation

import kotlinx.datetime.LocalDate

// The post-context: the rule, the occurrence date, and the remember-amount flag.
internal data class PostContext(
  val rule: RecurringOperation,
  val occurrenceDate: LocalDate,
  val rememberAmount: Boolean,
)
