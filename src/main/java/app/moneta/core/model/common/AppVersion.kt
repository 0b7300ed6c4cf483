package app.moneta.core.model.common

/** The running version name; [None] knows no version. */
fun interface AppVersion {
    /** Running version, or null when unknown. */
    fun name(): String?

    companion object {
        // Always answers null, so callers must handle an unknown version.
        val None: AppVersion = AppVersion { null }
    }
}
