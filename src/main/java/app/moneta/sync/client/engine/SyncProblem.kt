package app.moneta.sync.client.engine

/**
 * Проблема синхронизации, которую показывает локальный UI. [Network]/[Server]/[Failure] — неудача цикла,
 * [Skipped] — записи пришли, но не применились локально (см. [SkippedRecord]).
 */
sealed interface SyncProblem {
    /** Сбой сети; [message] — описание, если есть. */
    data class Network(val message: String?) : SyncProblem
    /** Ответ сервера с кодом [status] и ошибкой [error]. */
    data class Server(val status: Int, val error: String?) : SyncProblem
    /** Прочий сбой цикла; [message] — описание, если есть. */
    data class Failure(val message: String?) : SyncProblem
    /** [count] записей не применились локально; [sample] — пример. */
    data class Skipped(val count: Int, val sample: String) : SyncProblem
}
