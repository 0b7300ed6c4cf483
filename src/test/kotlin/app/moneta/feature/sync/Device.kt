package app.moneta.feature.sync

import android.content.ContextWrapper
import app.cash.sqldelight.db.SqlDriver
import app.moneta.core.database.AndroidDatabasePlatform
import app.moneta.core.database.databaseModule
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.OperationRepository
import app.moneta.sync.client.AndroidSyncTokenStore
import app.moneta.sync.client.api.KtorSyncApi
import app.moneta.sync.client.engine.SyncEngine
import io.ktor.client.HttpClient
import java.io.File
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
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
