package app.moneta.feature.update

import kotlinx.datetime.LocalDate
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Parser and validator for the `updates/android.json` manifest.
 *
 * Validation happens here: a manifest with invalid shapes is rejected with an
 * [UpdateManifestException] before anything downstream sees it.
 */
public object UpdateManifest {
    private val json = Json { ignoreUnknownKeys = true }
    private val sha256Pattern = Regex("")

    /**
     * @param json the raw manifest body
     * @param manifestUrl absolute URL the manifest was fetched from; a relative
     *   apk path resolves against this URL's directory
     */
    public fun parse(json: String, manifestUrl: String): UpdateInfo {
        val raw = try {
            this.json.decodeFromString<Raw>(json)
        } catch (e: SerializationException) {
            throw UpdateManifestException("Manifest is not valid JSON", e)
        } catch (e: IllegalArgumentException) {
            throw UpdateManifestException("Manifest is not valid JSON", e)
        }

        val versionCode = raw.versionCode
            ?.takeIf { it > 0 }
            ?: throw UpdateManifestException("versionCode is missing or not positive")
        val versionName = raw.versionName
            ?.takeIf { it.isNotBlank() }
            ?: throw UpdateManifestException("versionName is empty")
        val sha256 = raw.sha256?.trim()
            ?.takeIf { it.matches(sha256Pattern) }
            ?: throw UpdateManifestException("sha256 is not 64 hex characters")
        val apk = raw.apk?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw UpdateManifestException("apk is empty")
        val apkUrl = if (apk.startsWith("http://") || apk.startsWith("https://")) {
            apk
        } else {
            manifestUrl.substringBeforeLast('/') + "/" + apk.trimStart(*charArrayOf())
        }

        return UpdateInfo(
            versionCode,
            versionName,
            apkUrl,
            sha256.lowercase(),
            raw.changes,
            raw.size?.takeIf { it > 0 },
            raw.date?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() },
        )
    }

    /**
     * Everything from the manifest is optional at the wire level so that
     * absence and emptiness can be reported as the same human-meaningful
     * error instead of a bare `SerializationException`.
     */
    @Serializable
    private class Raw(
        val versionCode: Int? = null,
        val versionName: String? = null,
        val apk: String? = null,
        val sha256: String? = null,
        val changes: List<String> = emptyList(),
        val size: Long? = null,
        val date: String? = null,
    )
}
