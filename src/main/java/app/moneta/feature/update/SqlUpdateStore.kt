/*
 * Stores update-check state as strings in a key/value settings table, and runs every query on the
 * supplied dispatcher. Each getter reads one key through a shared helper that turns a missing or
 * empty row into null, then parses the text and returns null instead of throwing when it is
 * malformed. Each setter writes the format its getter expects, so the two must change together.
 */
package app.moneta.feature.update

import app.moneta.core.database.SettingQueries
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Backs [UpdateStore] with the `setting` key/value table via
 * [SettingQueries.upsertLocal]/[SettingQueries.selectLocal]. All four fields are
 * JSON/primitive-encoded string values under fixed `update.*` keys. A null/absent row
 * means "not set" ([available], [awaitingPermission]) or "never checked" ([lastCheckAt]).
 * [write] with a null value stores the empty-string sentinel that [read] treats as absent.
 */
class SqlUpdateStore(
    private val queries: SettingQueries,
    private val dispatcher: CoroutineDispatcher,
) : UpdateStore {

    /**
     * Ignoring unknown keys lets stored JSON that carries extra fields still decode, rather than
     * making available return null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun read(key: String): String? = withContext(dispatcher) {
        queries.selectLocal(key).executeAsOneOrNull().takeIf { !it.isNullOrEmpty() }
    }

    private suspend fun write(key: String, value: String?) {
        withContext(dispatcher) { queries.upsertLocal(key, value.orEmpty()) }
    }

    /**
     * A stored value that is not a valid Long also reads as null.
     */
    override suspend fun lastCheckAt(): Long? = read(LAST_CHECK_AT_KEY)?.toLongOrNull()

    override suspend fun setLastCheckAt(epochMillis: Long) = write(LAST_CHECK_AT_KEY, epochMillis.toString())

    override suspend fun available(): UpdateInfo? {
        val raw = read(AVAILABLE_KEY) ?: return null
        // Any decoding failure becomes null, so a corrupt row reads the same as no update
        // available.
        return runCatching { json.decodeFromString<UpdateInfo>(raw) }.getOrNull()
    }

    override suspend fun setAvailable(info: UpdateInfo?) =
        write(AVAILABLE_KEY, info?.let { json.encodeToString(UpdateInfo.serializer(), it) })

    override suspend fun nudge(): UpdateNudge? {
        val raw = read(NUDGE_KEY) ?: return null
        // Stored as versionCode:at, so "42:5000" gives versionCode 42 and at 5000.
        val parts = raw.split(':')
        // If either part is missing or not numeric, the whole nudge reads as null.
        val versionCode = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val at = parts.getOrNull(1)?.toLongOrNull() ?: return null
        return UpdateNudge(versionCode, at)
    }

    override suspend fun setNudge(nudge: UpdateNudge) =
        write(NUDGE_KEY, "${nudge.versionCode}:${nudge.at}")

    override suspend fun awaitingPermission(): Int? = read(AWAITING_PERMISSION_KEY)?.toIntOrNull()

    override suspend fun setAwaitingPermission(versionCode: Int?) =
        write(AWAITING_PERMISSION_KEY, versionCode?.toString())

    private companion object {
        const val LAST_CHECK_AT_KEY = "update.last_check_at"
        const val AVAILABLE_KEY = "update.available"
        const val NUDGE_KEY = "update.nudge"
        const val AWAITING_PERMISSION_KEY = "update.awaiting_permission"
    }
}
