package app.moneta.feature.backup.settings

import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes the user's theme choice.
 */
interface ThemePreference {
    /** The current theme mode, read without suspending; null until it is known. */
    fun cached(): ThemeMode?

    /**
     * Flow counterpart of cached(), for readers that must follow later changes.
     */
    fun observe(): Flow<ThemeMode>

    suspend fun set(mode: ThemeMode)
}
