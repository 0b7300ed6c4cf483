package app.moneta.stubs

import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric

/**
 * The host side of a run under Robolectric, the phone's stand-in: what the phone gives the app
 * before its launcher starts (the keystore, the app's start-up provider that brings up
 * WorkManager) and the outside servers' replacement, which the `moneta.stubs` setting points at.
 */
class Host : ExternalResource() {
    override fun before() {
        // Each run starts like a new process: the previous run's Koin (and its database) goes.
        stopKoin()
        AndroidKeyStoreStandIn.register()
        System.setProperty("moneta.stubs", stubs.url)
        // A phone runs the manifest's providers when the process starts; Robolectric doesn't.
        if (!WorkManager.isInitialized()) {
            Robolectric.setupContentProvider(InitializationProvider::class.java, "app.moneta.androidx-startup")
        }
    }

    companion object {
        /** One replacement server for the whole process. */
        val stubs: StubServer by lazy { StubServer().start() }
    }
}
