package app.moneta.feature.backup.model

/**
 * The backup file a restore reads; [location] is the picked document's URI as text.
 */
data class RestoreSource(val location: String)
