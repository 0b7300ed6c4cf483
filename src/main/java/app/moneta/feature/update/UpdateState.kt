package app.moneta.feature.update

/** The app-wide update lifecycle, from an idle check to an APK ready for the installer. */
public sealed interface UpdateState {

    /** Nothing is in flight. */
    public data object Idle : UpdateState

    /**
     * A check for a newer release is in flight.
     */
    public data object Checking : UpdateState

    /** The installed build is the newest one. */
    public data object UpToDate : UpdateState

    /** A newer release is known but not being fetched yet. */
    public data class Available(
        val info: UpdateInfo,
        public val auto: Boolean,
    ) : UpdateState

    /**
     * A null totalBytes means the size is unknown. The settings row then shows an indeterminate
     * bar and leaves the total out of its caption. A total of zero or less gets the same bar.
     */
    public data class Downloading(
        val info: UpdateInfo,
        val receivedBytes: Long,
        val totalBytes: Long?,
    ) : UpdateState

    /**
     * The APK at [path] is ready for the system installer.
     * [needsPermission] is true when the OS is still asking for "install unknown apps" for this app;
     * the sheet then leads with the permission page.
     */
    public data class ReadyToInstall(
        val info: UpdateInfo,
        public val path: String,
        val needsPermission: Boolean,
    ) : UpdateState

    /** A download of [info] failed; [UpdateFailure.HashMismatch] gets its own sheet page. */
    public data class DownloadFailed(
        val info: UpdateInfo,
        val reason: UpdateFailure,
    ) : UpdateState

    /**
     * Every reason gets the same settings row, and no sheet page applies.
     */
    public data class CheckFailed(
        val reason: UpdateFailure,
    ) : UpdateState
}
