package app.moneta.feature.update.di

import app.moneta.core.database.DatabasePlatform
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.model.common.AppUpdates
import app.moneta.core.model.common.AppVersion
import app.moneta.core.model.common.SyncServerAddress
import app.moneta.feature.update.ControllerAppUpdates
import app.moneta.feature.update.SqlUpdateStore
import app.moneta.feature.update.UpdateController
import app.moneta.feature.update.UpdatePlatform
import app.moneta.feature.update.UpdateStore
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.datetime.TimeZone
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Qualifiers keep these apart from any unqualified HttpClient or CoroutineScope bindings.
 */
private val updateHttpClient = named("updateHttpClient")
private val updateScope = named("updateScope")

/**
 * The app-update wiring. The concrete [UpdatePlatform] arrives from [platformUpdateModule].
 *
 * Binds the [UpdateController] together with the [AppVersion] and [AppUpdates] read-models:
 *  - [AppVersion] wraps [UpdatePlatform.currentVersionName];
 *  - [AppUpdates] is a [ControllerAppUpdates] backed by the [UpdateController].
 *  - [SyncServerAddress] is not bound here; it is looked up optionally when the controller is built.
 *
 * The [HttpClient] and its [updateScope] are singletons closed on teardown.
 */
val updateModule: Module = module {
    // Included here so UpdatePlatform resolves wherever updateModule is loaded.
    includes(platformUpdateModule())

    // Dedicated HttpClient for update checks, closed on teardown.
    single<HttpClient>(updateHttpClient) {
        HttpClient {
            // Bound every update-server check so a non-responsive server fails rather than hangs.
            install(HttpTimeout) {
                // The connect attempt gets 15 s. The 30 s limit is the longest gap between socket
                // data, not a limit on the whole request.
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 30_000
            }
        }
    } onClose { it?.close() }

    // The SQL-backed update store, running on the database dispatcher.
    single<UpdateStore> { SqlUpdateStore(get<MonetaDatabase>().settingQueries, get<DatabasePlatform>().dispatcher) }

    // A supervised scope for the controller's work, cancelled at teardown.
    single<CoroutineScope>(updateScope) {
        // SupervisorJob keeps one failed child job from cancelling the scope and its other jobs.
        CoroutineScope(SupervisorJob() + Dispatchers.Default)
    } onClose { it?.cancel() }

    // The orchestrator. Falls back to SyncServerAddress.None when no server address is bound.
    single<UpdateController> {
        UpdateController(
            client = get(updateHttpClient),
            serverAddress = getOrNull<SyncServerAddress>() ?: SyncServerAddress.None,
            store = get<UpdateStore>(),
            platform = get<UpdatePlatform>(),
            clock = get(),
            scope = get(updateScope),
        )
    }

    // The current-version label, read from the platform on each call.
    single<AppVersion> {
        val platform = get<UpdatePlatform>()
        // The lambda captures the platform, so the version name is fetched on every call rather
        // than cached.
        AppVersion { platform.currentVersionName() }
    }

    // The controller-backed AppUpdates read-model. The time zone is read on each use.
    single<AppUpdates> {
        ControllerAppUpdates(
            controller = get<UpdateController>(),
            platform = get(),
            clock = get(),
            timeZone = { TimeZone.currentSystemDefault() },
        )
    }
}
