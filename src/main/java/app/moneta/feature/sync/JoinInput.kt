package app.moneta.feature.sync

/** Ввод для присоединения к семье по инвайту. */
data class JoinInput(
    val server: String,
    val code: String,
    val memberName: String,
    val deviceName: String,
)
