package app.moneta.core.model.common

/**
 * One "check for app updates" row, made of plain values only.
 * [badge] marks an available update; [clickable] tells whether the row reacts to taps.
 */
data class AppUpdateRow(
    val title: String,
    val subtitle: String,
    val subtitleIcon: String?,
    val tone: RowTone,
    val action: String?,
    val busy: Boolean,
    val progress: RowProgress?,
    val badge: Boolean,
    val clickable: Boolean,
)
