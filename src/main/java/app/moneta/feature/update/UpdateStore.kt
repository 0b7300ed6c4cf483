package app.moneta.feature.update

/** Device-local update bookkeeping. */
public interface UpdateStore {
    /** Epoch milliseconds of the last check, or null when nothing has checked yet. */
    public suspend fun lastCheckAt(): Long?

    public suspend fun setLastCheckAt(epochMillis: Long)

    /** The last-known newer release, if any. */
    public suspend fun available(): UpdateInfo?

    /** Stores [info]; null clears it. */
    public suspend fun setAvailable(info: UpdateInfo?)

    /** Version code of the build waiting for the install permission, if any. */
    public suspend fun awaitingPermission(): Int?

    public suspend fun setAwaitingPermission(versionCode: Int?)

    /** The last nudge, or null when none was ever recorded. */
    public suspend fun nudge(): UpdateNudge?

    /**
     * Replaces the stored nudge.
     */
    public suspend fun setNudge(nudge: UpdateNudge)
}
