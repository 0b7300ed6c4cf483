package app.moneta.feature.sync

/**
 * Отображение устройства участника: [isCurrent] — этот телефон,
 * [canRevoke] — можно ли отозвать это устройство.
 */
data class DeviceUi(
    val id: String,
    val name: String,
    val isCurrent: Boolean,
    val revoked: Boolean,
    val lastSeenAt: Long?,
    val canRevoke: Boolean,
)
