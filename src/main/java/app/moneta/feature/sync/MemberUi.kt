package app.moneta.feature.sync

/**
 * Участник семьи и его устройства: готовое отображение для экрана
 * с именем и пометкой владельца.
 */
data class MemberUi(
    val id: String,
    val name: String,
    val isOwner: Boolean,
    val devices: List<DeviceUi>,
)
