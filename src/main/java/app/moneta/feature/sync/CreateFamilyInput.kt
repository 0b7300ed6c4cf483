package app.moneta.feature.sync

/** Ввод для создания семьи. */
data class CreateFamilyInput(
    val server: String,
    val secret: String,
    val familyName: String,
    val memberName: String,
    val deviceName: String,
)
