package app.moneta.sync.client.di

import app.moneta.core.database.DatabasePlatform
import app.moneta.core.model.common.AppVersion
import app.moneta.core.model.common.AuthorDirectory
import app.moneta.core.model.common.DefaultServerAddress
import app.moneta.core.model.common.FamilyMembership
import app.moneta.core.model.common.ProblemReports
import app.moneta.core.model.common.SyncServerAddress
import app.moneta.core.model.common.resolveServerAddress
import app.moneta.core.rates.ServerRates
import app.moneta.sync.client.FamilyAuthorDirectory
import app.moneta.sync.client.ServerRatesAdapter
import app.moneta.sync.client.SyncProblemReports
import app.moneta.sync.client.SyncScheduler
import app.moneta.sync.client.api.KtorSyncApi
import app.moneta.sync.client.api.SyncApi
import app.moneta.sync.client.engine.SyncEngine
import app.moneta.sync.client.engine.SyncStatus
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.flow.map
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * The definition and the lookup in KtorSyncApi must share this same qualifier.
 */
private val syncHttpClient = named("syncHttpClient")

/**
 * Sync‑network DI: a long‑timeout client, the [SyncApi] gateway, and the [SyncEngine].
 * Platform differences live in [syncPlatformModule].
 */
val syncModule = module {
    includes(syncPlatformModule)

    // Long request and connect timeouts so a slow sync isn't cut off mid‑response. The `named`
    // qualifier keeps this client separate from any other HttpClient definition.
    single(syncHttpClient) {
        // That is 120 s for a whole request and 15 s to connect.
        HttpClient { install(HttpTimeout) { requestTimeoutMillis = 120_000; connectTimeoutMillis = 15_000 } }
    }.onClose { it?.close() }

    // The qualifier is required. A plain get() would look up an unqualified HttpClient instead of
    // the long-timeout one above.
    single<SyncApi> { KtorSyncApi(get(syncHttpClient)) }

    // The engine runs on the same DatabasePlatform dispatcher that SyncScheduler is given.
    single<SyncEngine> {
        SyncEngine(
            database = get(),
            driver = get(),
            api = get(),
            tokenStore = get(),
            clock = get(),
            dispatcher = get<DatabasePlatform>().dispatcher,
        )
    }

    // Schedules the engine's automatic syncs.
    single { SyncScheduler(engine = get(), database = get(), dispatcher = get<DatabasePlatform>().dispatcher, platform = get()) }

    // Exposes the engine's server rates as the app's ServerRates.
    single<ServerRates> { ServerRatesAdapter(engine = get(), writer = get()) }

    // The family directory that resolves a row's author through the engine.
    single<AuthorDirectory> { FamilyAuthorDirectory(engine = get()) }

    // A member counts as connected while the engine's status is Connected or Outdated.
    single<FamilyMembership> {
        // Resolved once, outside the lambda, so each collection maps the same engine's status
        // flow.
        val engine: SyncEngine = get()
        FamilyMembership { engine.status.map { it is SyncStatus.Connected || it is SyncStatus.Outdated } }
    }

    // The sync server's base URL, resolved from the engine's saved URL and the built‑in default
    // (none when no default is bound).
    single<SyncServerAddress> {
        val engine: SyncEngine = get()
        // getOrNull keeps the module loadable when no DefaultServerAddress is bound. The lookup
        // happens once, when this singleton is first created.
        val builtIn: DefaultServerAddress = getOrNull() ?: DefaultServerAddress.None
        object : SyncServerAddress {
            /**
             * serverUrl() and builtIn.get() run on every call, so a newly saved URL takes effect
             * without rebuilding this singleton.
             */
            override suspend fun current(): String? = resolveServerAddress(engine.serverUrl(), builtIn.get())
        }
    }

    // Problem reports, built from the engine, the server address and the app version (none when unbound).
    single<ProblemReports> { SyncProblemReports(engine = get(), address = get(), version = getOrNull<AppVersion>() ?: AppVersion.None) }
}
