/*
 * Lists four calendar units of time in order of length, from DAY up to YEAR.
 */
package app.moneta.core.model.common

public enum class PeriodUnit { DAY, WEEK, MONTH, YEAR }
