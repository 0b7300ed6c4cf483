package app.moneta.sync.client

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOne
import app.moneta.core.database.MonetaDatabase
import app.moneta.sync.client.engine.SyncEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Drives automatic device sync.
 *
 * Two triggers run the same engine cycle:
 *  - on a timer ([periodMillis], 5 minutes by default), starting with an immediate sync;
 *  - after a local edit settles ([afterEditMillis] of no further edits), detected by watching
 *    the unsynced-row count, so a burst of edits syncs once rather than once per row.
 *
 * [PlatformSync.ensureScheduled] is called every time it runs.
 */
class SyncScheduler(
    private val engine: SyncEngine,
    private val database: MonetaDatabase,
    private val dispatcher: CoroutineDispatcher,
    private val platform: PlatformSync,
    private val periodMillis: Long = 300_000,
    private val afterEditMillis: Long = 3_000,
) {
    /** Run until the enclosing scope is cancelled. The caller decides when sync is enabled. */
    suspend fun run(): Job = coroutineScope {
        // Loaded before either job launches, so the first immediate sync and any edit-triggered
        // sync see loaded engine state.
        engine.load()
        // Keep the platform's scheduled sync registered.
        platform.ensureScheduled()

        // Neither child ever completes, so run only returns through cancellation.
        launch {
            // Kick off immediately; then on the timer.
            engine.sync()
            while (true) {
                // Each wait starts after the previous sync returns, so sync time adds to the
                // period.
                delay(periodMillis)
                engine.sync()
            }
        }

        launch {
            // Example: edits at 0s, 1s and 2s with the 3s default produce one sync at about 5s.
            database.syncQueries.countUnsyncedChanges()
                .asFlow()
                .mapToOne(dispatcher)
                .drop(1) // the initial count isn't an edit
                .filter { it > 0L }
                .debounce(afterEditMillis)
                .collect {
                    // Refresh the queue before pushing, then push; a failed capture doesn't stop the push.
                    try {
                        engine.capture()
                    } catch (e: CancellationException) {
                        // Rethrown so cancellation isn't swallowed by the catch-all below.
                        throw e
                    } catch (e: Exception) {
                    }
                    engine.sync()
                }
        }
    }
}
