package app.moneta.feature.sync

import android.content.Context
import android.content.ContextWrapper
import app.moneta.core.database.AndroidDatabasePlatform
import app.moneta.core.database.databaseModule
import app.moneta.core.model.repository.OperationRepository
import app.moneta.sync.client.di.syncModule
import app.moneta.sync.client.engine.SyncEngine
import java.io.File
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment

/**
 * A second phone in the same process: the app's own database and sync modules in a Koin of its
 * own, on a database file and token file of its own.
 */
internal class Device(name: String) {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = File(app.filesDir, name).apply { mkdirs() }
    private val context = object : ContextWrapper(app) {
        override fun getDatabasePath(name: String) = File(dir, name)
        override fun getNoBackupFilesDir() = dir
    }
    private val koin = koinApplication {
        modules(databaseModule(AndroidDatabasePlatform(context)), syncModule, module { single<Context> { context } })
    }.koin

    val engine: SyncEngine = koin.get()
    val operations: OperationRepository = koin.get()
}
