package app.moneta.sync.protocol.api

import app.moneta.sync.protocol.merge.SyncRecord
import kotlinx.serialization.Serializable

/**
 * One page of a pull; while hasMore is true, request again passing after as the cursor.
 */
@Serializable
data class PullResponse(
    /**
     * При скачивании пропускаем записи, чей `type` этот клиент ещё не знает.
     * См. [SkippingUnknownTypesSerializer].
     */
    @Serializable(with = SkippingUnknownTypesSerializer::class)
    val records: List<SyncRecord>,
    /** Курсор для следующего запроса. */
    val after: Long,
    /** true, если на сервере ещё есть записи после [records]. */
    val hasMore: Boolean,
    /** Серверное время. */
    val serverTime: Long,
)
