package app.moneta.feature.update

/**
 * Which version code was last nudged and when, so the nudge for the same
 * version holds for a full day.
 */
public data class UpdateNudge(val versionCode: Int, val at: Long) {
    override fun toString(): String = "UpdateNudge(versionCode=" + versionCode + "" + at + ")"
}
