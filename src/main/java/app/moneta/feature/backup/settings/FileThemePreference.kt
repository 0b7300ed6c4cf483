/*
 * Keeps the theme mode in a MutableStateFlow and persists its enum name as a text file in the
 * platform work directory. observe reads the file on the platform dispatcher only while the cache
 * is empty, then streams non-null cache values; set updates the cache before writing, so observers
 * and cached see the new mode even when the write fails.
 */
package app.moneta.feature.backup.settings

import app.moneta.feature.backup.platform.BackupPlatform
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.flow

/**
 * Stores the theme mode as a small text file in the work directory.
 */
class FileThemePreference(
    private val platform: BackupPlatform,
) : ThemePreference {
    // [null] until loaded from the file or set.
    private val cache = MutableStateFlow<ThemeMode?>(null)

    override fun observe(): Flow<ThemeMode> =
        flow {
            if (cache.value == null) {
                val loaded = withContext(platform.dispatcher) { read() }
                // compareAndSet keeps a mode passed to set during the read from being replaced by
                // the older file value.
                cache.compareAndSet(expect = null, update = loaded)
            }
            emitAll(cache.filterNotNull())
        }

    override fun cached(): ThemeMode? = cache.value

    override suspend fun set(mode: ThemeMode) {
        cache.value = mode
        try {
            withContext(platform.dispatcher) {
                platform.writeText(file(), mode.name)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // A failed write is ignored; the in-memory value stays set.
        }
    }

    private fun file(): String = platform.workDirectoryPath + "/theme"

    private fun read(): ThemeMode {
        val stored = try {
            platform.readText(file())
                ?.trim()
                ?.let { text -> ThemeMode.entries.firstOrNull { it.name == text } }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        // A missing file, a read error, or text that does not exactly match a ThemeMode name after
        // trimming all yield System.
        return stored ?: ThemeMode.System
    }
}
