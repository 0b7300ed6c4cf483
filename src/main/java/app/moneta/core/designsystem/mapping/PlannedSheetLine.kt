package app.moneta.core.designsystem.mapping

/** Строка списка в развороте плановой операции. */
data class PlannedSheetLine(
    val icon: String,
    val label: String,
    /** Необязательная подпись. */
    val caption: String?,
    val value: String,
)
