package app.moneta.feature.update

/** When a silent check or nudge is allowed. */
public object UpdatePolicy {
    private const val CHECK_INTERVAL_MILLIS = 24L * 60 * 60 * 1000

    /**
     * Whether a quiet launch check should run at [now].
     *
     * - Never checked ([lastCheckAt] null) → due.
     * - A check recorded in the *future* (the clock was set back) → due,
     *   rather than silently waiting out an interval that can't be right.
     * - Otherwise due once at least a full day has elapsed.
     */
    public fun isCheckDue(now: Long, lastCheckAt: Long?): Boolean {
        if (lastCheckAt == null || now < lastCheckAt) return true
        return now - lastCheckAt >= CHECK_INTERVAL_MILLIS
    }

    /** Strictly newer — never nudge "update" to an equal or lower build. */
    public fun isNewer(info: UpdateInfo, currentVersionCode: Int): Boolean =
        info.versionCode > currentVersionCode

    /**
     * Whether the small unobtrusive nudge should show: at once for a version
     * not nudged last, otherwise once per day.
     */
    public fun isNudgeDue(now: Long, versionCode: Int, last: UpdateNudge?): Boolean {
        if (last == null) return true
        if (last.versionCode != versionCode) return true
        if (now < last.at) return true
        return now - last.at >= CHECK_INTERVAL_MILLIS
    }
}
