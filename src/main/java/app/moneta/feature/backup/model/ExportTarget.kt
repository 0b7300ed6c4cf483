package app.moneta.feature.backup.model

/**
 * Where an export is written.
 */
sealed interface ExportTarget {
    /** A document picked in the system dialog; [location] is its URI as text. */
    data class Document(val location: String) : ExportTarget
}
