package app.moneta.sync.client.engine

import app.moneta.sync.protocol.api.Role

/** Состояние синхронизации, которое показывает локальный UI. */
sealed interface SyncStatus {
    /** Подключения нет. */
    data object NotConnected : SyncStatus

    /** Устройство подключено к семье. */
    data class Connected(
        /** Имя семьи; может быть null. */
        val familyName: String?,
        val role: Role?,
        val deviceId: String,
        /** Момент последней синхронизации; null — ещё не было. */
        val lastSyncAt: Long?,
        /** Записи, ещё не подтверждённые сервером. */
        val pending: Long,
        val running: Boolean,
        /** Последняя проблема; null — всё в порядке. */
        val problem: SyncProblem?,
        /** Число записей, отвергнутых сервером. */
        val rejected: Long,
    ) : SyncStatus

    /** Клиент устарел, сервер требует обновления. */
    data object Outdated : SyncStatus

    /** Доступ отозван — синхронизация остановлена. */
    data object Revoked : SyncStatus
}
