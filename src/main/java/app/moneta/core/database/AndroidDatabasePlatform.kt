/*
 * Builds the Android SQLite driver for the moneta.db file from MonetaDatabase.Schema and offers
 * Dispatchers.IO as the dispatcher.
 */
package app.moneta.core.database

import android.content.Context
import androidx.sqlite.db.SupportSQLiteDatabase
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class AndroidDatabasePlatform(private val context: Context) : DatabasePlatform {
    override val dispatcher: CoroutineDispatcher = Dispatchers.IO

    override fun createDriver(): SqlDriver =
        AndroidSqliteDriver(
            schema = MonetaDatabase.Schema,
            context = context,
            name = "moneta.db",
            callback = object : AndroidSqliteDriver.Callback(MonetaDatabase.Schema) {
                // SQLite turns foreign keys off on each new connection, and onConfigure runs
                // before the schema is created or migrated, so those steps enforce them too.
                override fun onConfigure(db: SupportSQLiteDatabase) {
                    db.setForeignKeyConstraintsEnabled(true)
                }
            },
        )
}
