/*
 * Selects which date, start or end, a date pick applies to.
 */
package app.moneta.feature.operations.recurring

internal enum class DateTarget { Start, End }
