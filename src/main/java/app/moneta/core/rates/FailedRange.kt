package app.moneta.core.rates

import kotlinx.datetime.LocalDate

/** A range of dates that could not be filled, and the reason for the failure. */
public data class FailedRange(val from: LocalDate, val to: LocalDate, val cause: Throwable)
