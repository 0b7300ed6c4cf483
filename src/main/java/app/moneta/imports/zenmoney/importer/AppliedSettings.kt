package app.moneta.imports.zenmoney.importer

import app.moneta.core.model.money.CurrencyCode
import app.moneta.imports.zenmoney.model.ImportWarning
import kotlinx.datetime.YearMonth

/**
 * The main currency and start month applied by the import, plus the warnings raised while
 * deriving them.
 */
data class AppliedSettings(
    val mainCurrency: CurrencyCode?,
    val startMonth: YearMonth,
    val warnings: List<ImportWarning>,
)
