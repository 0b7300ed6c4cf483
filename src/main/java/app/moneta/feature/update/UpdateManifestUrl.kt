@file:JvmName("UpdateManifestKt")

package app.moneta.feature.update

/**
 * The manifest URL for a configured server base URL:
 * `{serverUrl}/updates/android.json`.
 */
public fun updateManifestUrl(serverUrl: String): String =
    "${serverUrl.trim().trimEnd(*charArrayOf())}/updates/android.json"
