/*
 * Binds Koin singletons for the Android sync token store and a PlatformSync that schedules
 * SyncWorker, both resolving a Context from the Koin graph.
 */
package app.moneta.sync.client.di

import android.content.Context
import app.moneta.sync.client.AndroidSyncTokenStore
import app.moneta.sync.client.PlatformSync
import app.moneta.sync.client.SyncTokenStore
import app.moneta.sync.client.SyncWorker
import org.koin.core.module.Module
import org.koin.dsl.module

val syncPlatformModule: Module = module {
    single<SyncTokenStore> { AndroidSyncTokenStore(get<Context>()) }
    single<PlatformSync> {
        // The context is resolved once, when the singleton is created
        val context = get<Context>()
        // The lambda captures that context, so each run schedules the worker with the same
        // instance.
        PlatformSync { SyncWorker.schedule(context) }
    }
}
