package app.moneta.feature.backup.settings

import app.moneta.core.model.money.CurrencyCode
import kotlin.time.Instant

sealed interface SettingsUiState {
    data object Loading : SettingsUiState

    /**
     * All fields are read-only vals, so a Loaded value is a fixed snapshot, and any change needs a
     * new instance.
     */
    data class Loaded(
        /** Null until the main currency is set. */
        val mainCurrency: CurrencyCode?,
        val currencyOptions: List<CurrencyCode>,
        val categoryCount: Int,
        val tagCount: Int,
        val lastImportAt: Instant?,
        val ratesUpdatedAt: Instant?,
        val themeMode: ThemeMode,
    ) : SettingsUiState {
        /** Once set, the main currency can't be changed here. */
        val canChangeMainCurrency: Boolean get() = mainCurrency == null
    }
}
