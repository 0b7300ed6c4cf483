package app.moneta.feature.update

/**
 * The platform capability behind the self-update flow.
 */
public interface UpdatePlatform {
    /** Whether self-update is supported on this platform. */
    public val supported: Boolean

    /** Version code of the installed build, or null if it can't be read. */
    public fun currentVersionCode(): Int?

    /** Human version string of the installed build, e.g. "0.4.0", or null if it can't be read. */
    public fun currentVersionName(): String?

    /** Whether this app may launch the package installer right now. */
    public fun canInstall(): Boolean

    /** Opens the system "install unknown apps" grant screen for this app. */
    public fun openInstallPermissionSettings()

    /** Where a download of [versionCode] is staged. */
    public fun apkFile(versionCode: Int): String

    /** A previously staged APK for [versionCode], or null. */
    public fun downloadedApk(versionCode: Int): String?

    /** Opens the staged streams; the caller closes them. */
    public fun openSource(path: String): UpdateSource

    public fun openSink(path: String): UpdateSink

    public fun delete(path: String)

    /** Hands the APK at [path] to the package installer. */
    public fun install(path: String)
}
