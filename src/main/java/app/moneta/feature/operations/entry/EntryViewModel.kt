package app.moneta.feature.operations.entry

/**
 * Durations in this file are milliseconds; 5_000L is five seconds.
 */
private const val PREFILL_DEBOUNCE_MILLIS = 400L

private const val STOP_TIMEOUT_MILLIS = 5_000L

private const val RATE_PENDING_MESSAGE = "Ищем курс — подождите или введите сумму в валюте счёта"
private const val ALREADY_POSTED_MESSAGE = "Уже проведена"
