package app.moneta.core.model.repository

import app.moneta.core.model.budget.BudgetSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.YearMonth
import kotlin.time.Instant

/**
 * Budget settings are nullable, so collectors must handle the case where none exist yet.
 */
interface SettingsRepository {
    /** Budget settings. */
    fun observeBudgetSettings(): Flow<BudgetSettings?>

    /**
     * The new month is read back through observeBudgetSettings.
     */
    suspend fun setBudgetStartMonth(month: YearMonth)

    /** User's main display currency. */
    suspend fun setMainCurrency(currency: String)

    /** Time of the last import. */
    fun observeLastImportAt(): Flow<Instant?>

    /** Store the time of the last import. */
    suspend fun setLastImportAt(at: Instant)
}
