/*
 * Keeps budget settings as string key-value rows in a SQL table and exposes them as flows. Each
 * observer re-queries all setting rows whenever the table changes, maps them on the given
 * dispatcher, then picks out its own keys. Each setter runs inside the record writer's write
 * scope, where put upserts the row and logs the change.
 */
package app.moneta.core.database.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.database.Setting
import app.moneta.core.database.internal.ChangeType
import app.moneta.core.database.internal.EntityType
import app.moneta.core.database.internal.RecordWriter
import app.moneta.core.database.internal.WriteScope
import app.moneta.core.model.budget.BudgetSettings
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.repository.SettingsRepository
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.YearMonth

internal class SqlSettingsRepository(
    private val database: MonetaDatabase,
    private val writer: RecordWriter,
    private val dispatcher: CoroutineDispatcher,
) : SettingsRepository {

    /**
     * A getter, so settingQueries is read from the database on every access rather than stored.
     */
    private val queries get() = database.settingQueries

    override fun observeBudgetSettings(): Flow<BudgetSettings> =
        queries.selectAllSettings()
            .asFlow()
            .mapToList(dispatcher)
            .map { rows ->
                val byKey = rows.associate { it.key to it.value_ }
                BudgetSettings(
                    byKey[MAIN_CURRENCY]?.let { CurrencyCode(it) },
                    byKey[BUDGET_START_MONTH]?.let { YearMonth.parse(it) },
                )
            }

    override suspend fun setMainCurrency(currency: String) {
        writer.write { put(MAIN_CURRENCY, currency) }
    }

    override suspend fun setBudgetStartMonth(month: YearMonth) {
        writer.write { put(BUDGET_START_MONTH, month.toString()) }
    }

    override fun observeLastImportAt(): Flow<Instant?> =
        queries.selectAllSettings()
            .asFlow()
            .mapToList(dispatcher)
            .map { rows -> rows.firstOrNull { it.key == LAST_IMPORT_AT }?.value_?.toLongOrNull()?.let { Instant.fromEpochMilliseconds(it) } }

    override suspend fun setLastImportAt(at: Instant) {
        writer.write { put(LAST_IMPORT_AT, at.toEpochMilliseconds().toString()) }
    }

    /** Upsert one settings row and log the change (always records). */
    private fun WriteScope.put(key: String, value: String) {
        // This lookup chooses the path: a key's first write is logged as CREATE, and later writes
        // as UPDATE.
        val existing = queries.selectSetting(key).executeAsOneOrNull()
        if (existing == null) {
            queries.insertSetting(
                Setting(key, value, now, now, null, authorId)
            )
            logChange(EntityType.SETTING, key, ChangeType.CREATE)
        } else {
            queries.updateSetting(value, now, key)
            logChange(EntityType.SETTING, key, ChangeType.UPDATE)
        }
    }

    private companion object {
        const val MAIN_CURRENCY = "main_currency"
        const val BUDGET_START_MONTH = "budget_start_month"
        const val LAST_IMPORT_AT = "last_import_at"
    }
}
