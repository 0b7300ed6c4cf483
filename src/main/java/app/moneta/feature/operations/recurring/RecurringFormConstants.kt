/*
 * Defines a shared title string and a file-private 5,000-millisecond timeout constant.
 */
package app.moneta.feature.operations.recurring

internal const val NEW_RULE_TITLE = "Новая регулярная"

private const val STOP_TIMEOUT_MILLIS: Long = 5_000L
