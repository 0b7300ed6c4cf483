package app.moneta.feature.sync

import android.content.ContextWrapper
import app.cash.sqldelight.db.SqlDriver
import app.moneta.core.database.AndroidDatabasePlatform
import app.moneta.core.database.databaseModule
import app.moneta.core.model.account.AccountInput
import app.moneta.core.model.account.AccountType
import app.moneta.core.model.money.CurrencyCode
import app.moneta.core.model.operation.OperationDetails
import app.moneta.core.model.operation.OperationInput
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.sync.client.AndroidSyncTokenStore
import app.moneta.sync.client.api.KtorSyncApi
import app.moneta.sync.client.engine.SyncEngine
import io.ktor.client.HttpClient
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.koin.dsl.koinApplication
import org.robolectric.RuntimeEnvironment

/**
 * A second phone in the same process: the app's database module and the sync module's classes on
 * a database file and token file of its own. (Koin keeps a module's singles in the module, so the
 * app's syncModule can't serve a second device.)
 */
internal class Device(name: String) {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.filesDir, name).apply { mkdirs() }
    private val context = object : ContextWrapper(app) {
        override fun getDatabasePath(name: String) = File(dir, name)
        override fun getNoBackupFilesDir() = dir
    }
    private val koin = koinApplication { modules(databaseModule(AndroidDatabasePlatform(context))) }.koin

    val accounts: AccountRepository = koin.get()
    val operations: OperationRepository = koin.get()
    val engine = SyncEngine(koin.get(), koin.get<SqlDriver>(), KtorSyncApi(HttpClient()), AndroidSyncTokenStore(context), Clock.System, Dispatchers.IO)
}

/** A 1 500 ֏ expense with [comment] from a new card account. */
internal fun spend(accounts: AccountRepository, operations: OperationRepository, comment: String) = runBlocking {
    val account = accounts.create(AccountInput("Карта", AccountType.CARD, CurrencyCode("AMD"), true, false, 0, LocalDate(2026, 1, 1), null))
    operations.create(OperationInput(LocalDate(2026, 1, 5), OperationDetails.Expense(account, 150_000, null, null), comment, emptySet()))
}

internal fun comments(operations: OperationRepository) = runBlocking { operations.observeOperations().first().map { it.comment } }
