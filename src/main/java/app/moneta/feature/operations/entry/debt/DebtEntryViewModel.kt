package app.moneta.feature.operations.entry.debt

/**
 * 5_000 milliseconds, that is five seconds.
 */
private const val STOP_TIMEOUT_MILLIS = 5_000L
/**
 * User-facing text, in Russian like the screen's other strings.
 */
private const val ALREADY_POSTED_MESSAGE = "Уже проведена"
