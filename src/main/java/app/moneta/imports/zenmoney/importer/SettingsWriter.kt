package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.budget.BudgetSettings
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.imports.zenmoney.model.ImportWarning
import app.moneta.imports.zenmoney.model.ImportWarningKind
import kotlinx.coroutines.flow.first
import kotlinx.datetime.LocalDate
import kotlinx.datetime.YearMonth

/**
 * App configuration written by import: `main_currency` and `budget_start_month`.
 *
 * `main_currency` is adopted from the mapped currency when the settings key is unset. If it is
 * already set and differs from the mapped one, [apply] emits a
 * [ImportWarningKind.MAIN_CURRENCY_DIFFERS] advisory and keeps the user's existing value.
 *
 * `budget_start_month` is defaulted to the month of `today` when missing.
 */
internal class SettingsWriter(private val settings: SettingsRepository) {

    /**
     * Reads current settings and writes defaults where keys are missing.
     *
     * @param mappedMainCurrency currency mapped from the source data; `null` when absent.
     * @param today the caller-supplied clock; the default start month is derived from it.
     */
    suspend fun apply(mappedMainCurrency: CurrencyCode?, today: LocalDate): AppliedSettings {
        // Reads a single snapshot and never reads it back, so the result combines this value with
        // what is written below.
        val budgetSettings = settings.observeBudgetSettings().first() ?: BudgetSettings(mainCurrency = null, startMonth = null)
        val warnings = mutableListOf<ImportWarning>()

        val effectiveCurrency: CurrencyCode? = when {
            budgetSettings.mainCurrency == null -> {
                // Nothing set — adopt the mapped currency.
                if (mappedMainCurrency != null) {
                    // Persisted right away, before the start month is handled.
                    settings.setMainCurrency(mappedMainCurrency.value)
                    mappedMainCurrency
                } else {
                    null
                }
            }
            // Reached only when a main currency is already stored. A null mapped currency, or an
            // equal one, goes to the else branch and keeps the stored value with no warning.
            mappedMainCurrency != null && budgetSettings.mainCurrency != mappedMainCurrency -> {
                // User already set a different currency — keep theirs, warn once.
                warnings += ImportWarning(ImportWarningKind.MAIN_CURRENCY_DIFFERS)
                budgetSettings.mainCurrency
            }
            else -> budgetSettings.mainCurrency
        }

        // The default month is written only when none is stored; an existing start month is never
        // overwritten.
        val effectiveMonth: YearMonth = budgetSettings.startMonth
            ?: defaultStartMonth(today).also { settings.setBudgetStartMonth(it) }

        return AppliedSettings(
            mainCurrency = effectiveCurrency,
            startMonth = effectiveMonth,
            warnings = warnings,
        )
    }

    companion object {
        /** The month containing [today]. */
        fun defaultStartMonth(today: LocalDate): YearMonth = YearMonth(today.year, today.month)
    }
}
