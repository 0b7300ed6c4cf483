package app.moneta.feature.update

import app.moneta.core.model.common.SyncServerAddress
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the self-update flow: checks for a newer build (manually and on start),
 * downloads + hash-verifies the APK, and drives install. State is exposed as
 * [state] for the row, sheet and dialog. The platform pieces (storage / file
 * access / install) come from [UpdatePlatform]; everything else is shared.
 */
internal class UpdateController(
    private val client: HttpClient,
    private val serverAddress: SyncServerAddress,
    private val store: UpdateStore,
    private val platform: UpdatePlatform,
    private val clock: Clock,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = mutableState.asStateFlow()

    private val mutableLastCheckAt = MutableStateFlow<Long?>(null)
    val lastCheckAt: StateFlow<Long?> = mutableLastCheckAt.asStateFlow()

    private val mutableSheetVisible = MutableStateFlow(false)
    val sheetVisible: StateFlow<Boolean> = mutableSheetVisible.asStateFlow()

    /** Update the app-start dialog should offer now. */
    private val mutableNudge = MutableStateFlow<UpdateInfo?>(null)
    val nudge: StateFlow<UpdateInfo?> = mutableNudge.asStateFlow()

    /** Whether the current state holds a known update. */
    private val mutableHasUpdate = MutableStateFlow(false)
    val hasUpdate: StateFlow<Boolean> = mutableHasUpdate.asStateFlow()

    /** App-start check: restores a cached update, checks the server when
     *  [UpdatePolicy.isCheckDue] allows it by the persisted check timestamp, and
     *  offers the start dialog if due. Does not raise the sheet. */
    suspend fun checkOnStart() {
        if (!platform.supported) return
        val current = platform.currentVersionCode() ?: return
        // Loaded before isCheckDue reads it below.
        mutableLastCheckAt.value = store.lastCheckAt()
        // Restored before the server check so a fresh result can replace the cached Available, and
        // before offerNudge so the dialog sees it.
        restoreFromCache(current)
        val server = serverAddress.current()
        if (server != null &&
            UpdatePolicy.isCheckDue(nowMillis(), mutableLastCheckAt.value)
        ) {
            runCheck(server, current, automatic = true)
        }
        // Runs after the check so the dialog offers the newest Available, if any.
        offerNudge()
    }

    /** Manual "Check for updates". Only starts from a terminal state — ignored
     *  otherwise. */
    suspend fun checkNow() {
        if (!platform.supported) return
        val current = platform.currentVersionCode() ?: return
        if (!canStartCheck(state.value)) return
        val server = serverAddress.current()
        if (server == null) {
            // Guarded so that a check started concurrently is not overwritten by NoServer.
            transition(UpdateState.CheckFailed(UpdateFailure.NoServer)) { canStartCheck(it) }
            return
        }
        runCheck(server, current, automatic = false)
    }

    /** Row click: starts a check from a terminal state, does nothing while a
     *  check runs, and opens the sheet otherwise. */
    fun onRowClick() {
        when (state.value) {
            UpdateState.Idle, UpdateState.UpToDate, is UpdateState.CheckFailed -> {
                // checkNow re-tests canStartCheck, since the state may change before the coroutine
                // runs.
                scope.launch { checkNow() }
            }
            UpdateState.Checking -> Unit
            else -> openSheet()
        }
    }

    fun openSheet() {
        mutableSheetVisible.value = true
    }

    fun hideSheet() {
        mutableSheetVisible.value = false
        // Closing the sheet while the install permission is still missing drops
        // the persisted "awaiting permission" marker.
        val ready = state.value as? UpdateState.ReadyToInstall
        if (ready?.needsPermission == true) {
            scope.launch { store.setAwaitingPermission(null) }
        }
    }

    fun later() {
        val info = infoOf(state.value)
        mutableSheetVisible.value = false
        mutableNudge.value = null
        scope.launch {
            store.setAwaitingPermission(null)
            // Records when this version was postponed; isNudgeDue reads that record.
            if (info != null) store.setNudge(UpdateNudge(info.versionCode, nowMillis()))
        }
    }

    /** The start dialog was just shown for [info]: consume the offer once,
     *  regardless of whether the user picks update or dismisses. */
    fun onNudgeShown(info: UpdateInfo) {
        mutableNudge.value = null
        // Persisting the timestamp keeps isNudgeDue from offering the same version again on the
        // next start.
        scope.launch { store.setNudge(UpdateNudge(info.versionCode, nowMillis())) }
    }

    /** "Update" — start the download, or proceed to install once it's ready. */
    fun update() {
        when (val current = state.value) {
            is UpdateState.ReadyToInstall -> scope.launch { proceedInstall(current) }
            is UpdateState.Available -> startDownload(current.info)
            is UpdateState.DownloadFailed -> startDownload(current.info)
            else -> Unit
        }
    }

    /** Cancel an in-flight download: stop it, delete the partial file, return to
     *  Available so the user can start a fresh download. */
    fun cancelDownload() {
        val downloading = state.value as? UpdateState.Downloading ?: return
        // Bumping the id first makes the running download's own isDownloading checks fail, so its
        // cancellation handler leaves the state and the file to this method.
        downloadId++
        if (!transition(UpdateState.Available(downloading.info, false)) { it is UpdateState.Downloading }) {
            return
        }
        downloadJob?.cancel()
        downloadPath?.let { path -> runCatching { platform.delete(path) } }
    }

    /** Close the sheet after a download that ended in a failure, returning to the
     *  update-available state so it can be retried. */
    fun closeFailure() {
        val failed = state.value as? UpdateState.DownloadFailed ?: return
        // Unconditional commit, since the cast above already required DownloadFailed.
        commit(UpdateState.Available(failed.info, false))
        mutableSheetVisible.value = false
    }

    /** "Allow from this source" — record intent then open OS settings. */
    fun openPermissionSettings() {
        (state.value as? UpdateState.ReadyToInstall)?.let { ready ->
            scope.launch { store.setAwaitingPermission(ready.info.versionCode) }
        }
        platform.openInstallPermissionSettings()
    }

    /** App/sheet returned to foreground — resume pending install. */
    fun onResumed() {
        val ready = state.value as? UpdateState.ReadyToInstall ?: return
        if (ready.needsPermission) {
            // Proceeds only while the sheet is open and the permission has now
            // been granted.
            if (mutableSheetVisible.value && platform.canInstall()) {
                scope.launch { proceedInstall(ready) }
            }
            return
        }
        // Re-launches the installer only if the app never left the foreground after the last
        // install call.
        if (!installerPending) return
        installerPending = false
        scope.launch { platform.install(ready.path) }
    }

    /** Leaving the foreground clears a pending installer hand-off. */
    fun onPaused() {
        installerPending = false
    }

    @Volatile private var installerPending = false

    private fun nowMillis(): Long = clock.now().toEpochMilliseconds()

    private fun commit(next: UpdateState) {
        mutableState.value = next
        mutableHasUpdate.value = next.hasUpdate()
    }

    private fun canStartCheck(state: UpdateState): Boolean =
        state == UpdateState.Idle || state == UpdateState.UpToDate || state is UpdateState.CheckFailed

    private fun canStartDownload(state: UpdateState): Boolean =
        state is UpdateState.Available || state is UpdateState.DownloadFailed

    /** Atomically moves to [next] if the current state passes [allowed]; returns
     *  whether it applied. */
    private fun transition(
        next: UpdateState,
        allowed: (UpdateState) -> Boolean,
    ): Boolean {
        // Compare-and-set retry loop: if another writer changed the state between the read and the
        // set, the guard is re-evaluated against the new value. The hasUpdate flag is written
        // afterwards, not atomically with the state.
        var value: UpdateState
        do {
            value = mutableState.value
            if (!allowed(value)) return false
        } while (!mutableState.compareAndSet(value, next))
        mutableHasUpdate.value = next.hasUpdate()
        return true
    }

    private fun infoOf(state: UpdateState): UpdateInfo? =
        when (state) {
            is UpdateState.Available -> state.info
            is UpdateState.Downloading -> state.info
            is UpdateState.DownloadFailed -> state.info
            is UpdateState.ReadyToInstall -> state.info
            else -> null
        }

    private suspend fun restoreFromCache(current: Int) {
        // Nothing cached means nothing to restore; the state stays as it is.
        val staged = store.available() ?: return
        if (!UpdatePolicy.isNewer(staged, current)) {
            // Installed or stale — drop the cached record and its downloaded APK.
            store.setAvailable(null)
            store.setAwaitingPermission(null)
            // runCatching: a failed delete does not stop the cleanup.
            platform.downloadedApk(staged.versionCode)?.let { runCatching { platform.delete(it) } }
            return
        }
        // Restore only into an untouched state; the transition below re-checks Idle atomically.
        if (state.value != UpdateState.Idle) return
        val file = platform.downloadedApk(staged.versionCode)
        val valid = file != null && fileMatches(file, staged.sha256)
        // A file that fails verification (missing, unreadable or wrong hash) is removed so a later
        // download starts fresh.
        if (file != null && !valid) runCatching { platform.delete(file) }
        val canInstall = platform.canInstall()
        val restored =
            if (valid && file != null) {
                UpdateState.ReadyToInstall(staged, file, needsPermission = !canInstall)
            } else {
                // The second argument is the same flag that a start check passes as automatic.
                UpdateState.Available(staged, true)
            }
        if (!transition(restored) { it == UpdateState.Idle }) return
        if (!valid || file == null) return
        // A recorded permission hand-off for this version: install now if the
        // permission was granted, otherwise show the warning again.
        val awaitingVersion = store.awaitingPermission()
        // The marker only applies to the version it was recorded for.
        if (awaitingVersion == null || awaitingVersion != staged.versionCode) return
        if (!canInstall) {
            // Still no permission — warn; the marker stays.
            openSheet()
        } else {
            store.setAwaitingPermission(null)
            platform.install(file)
        }
    }

    /** True when [path] exists and hashes to [expected]. A vanished/denied file is
     *  simply "no match"; cancellation propagates. */
    private suspend fun fileMatches(
        path: String,
        expected: String,
    ): Boolean =
        withContext(Dispatchers.Default) {
            try {
                val hasher = Sha256Hasher()
                val source = platform.openSource(path)
                try {
                    val buffer = ByteArray(BUFFER_SIZE)
                    while (true) {
                        val read = source.read(buffer)
                        if (read < 0) break
                        hasher.update(buffer, 0, read)
                    }
                } finally {
                    source.close()
                }
                hashMatches(expected, hasher.digestHex())
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                false
            }
        }

    private suspend fun offerNudge() {
        val available = state.value as? UpdateState.Available ?: return
        if (UpdatePolicy.isNudgeDue(nowMillis(), available.info.versionCode, store.nudge())) {
            mutableNudge.value = available.info
        }
    }

    private val checkRunning = MutableStateFlow(false)

    /** Runs [fetch] against [server] and maps the result onto the state. Only one
     *  check runs at a time; an overlapping call returns at once.
     *
     *  - newer       → Available
     *  - 404 or `versionCode` not newer → UpToDate (Idle for an automatic check)
     *  - network / parse error → CheckFailed(reason); an automatic check returns
     *    to Idle instead and does not advance its check timestamp.
     *  Results are applied only while the state still allows them. */
    private suspend fun runCheck(
        server: String,
        current: Int,
        automatic: Boolean,
    ) {
        // Only one check runs at a time; an overlapping caller returns at once without touching
        // the state.
        if (!checkRunning.compareAndSet(false, true)) return
        try {
            // This is false when the state is not terminal, e.g. an Available restored from cache.
            // The check then runs without showing Checking, and only the apply guards that accept
            // Available or Idle can change the state.
            val fromTerminalState = canStartCheck(state.value)
            if (fromTerminalState && !transition(UpdateState.Checking) { canStartCheck(it) }) return
            val fetched =
                try {
                    fetch(server)
                } catch (cancellation: CancellationException) {
                    // A cancelled check returns the row to Idle instead of
                    // leaving it on Checking.
                    if (fromTerminalState) transition(UpdateState.Idle) { it == UpdateState.Checking }
                    throw cancellation
                }
            when (fetched) {
                is Fetched.Found -> {
                    // The timestamp advances only on a definite answer (found or 404). Errors
                    // leave it unchanged, so the next start retries.
                    saveCheckTime()
                    if (UpdatePolicy.isNewer(fetched.info, current)) {
                        store.setAvailable(fetched.info)
                        applyAvailable(fetched.info, automatic)
                    } else {
                        store.setAvailable(null)
                        applyUpToDate(automatic)
                    }
                }
                Fetched.NoManifest -> {
                    saveCheckTime()
                    store.setAvailable(null)
                    applyUpToDate(automatic)
                }
                is Fetched.Error -> {
                    // Only applies from Checking, so an error during a check that started from
                    // Available leaves that state unchanged.
                    transition(if (automatic) UpdateState.Idle else UpdateState.CheckFailed(fetched.reason)) {
                        it == UpdateState.Checking
                    }
                }
            }
        } finally {
            checkRunning.value = false
        }
    }

    private suspend fun saveCheckTime() {
        val now = nowMillis()
        store.setLastCheckAt(now)
        mutableLastCheckAt.value = now
    }

    /** Like [commit] but only if a completed check is still what's expected (the
     *  state is Checking, Idle or already an update); never clobbers a download
     *  that started while the check was in flight. */
    private fun applyAvailable(
        info: UpdateInfo,
        automatic: Boolean,
    ) {
        transition(UpdateState.Available(info, automatic)) {
            // A Downloading or ReadyToInstall state reached while the check was in flight is never
            // replaced.
            it == UpdateState.Checking || it is UpdateState.Available || it == UpdateState.Idle
        }
    }

    private fun applyUpToDate(automatic: Boolean) {
        transition(if (automatic) UpdateState.Idle else UpdateState.UpToDate) {
            // Accepting Available lets a cached update that the server no longer reports as newer
            // be replaced.
            it == UpdateState.Checking || it is UpdateState.Available
        }
    }

    private suspend fun fetch(server: String): Fetched {
        val url = updateManifestUrl(server)
        return try {
            val response = client.get(url)
            when {
                // A missing manifest is treated as "no update", not as a failure. Any other
                // non-success status counts as Network.
                response.status == HttpStatusCode.NotFound -> Fetched.NoManifest
                !response.status.isSuccess() -> Fetched.Error(UpdateFailure.Network)
                else ->
                    Fetched.Found(
                        UpdateManifest.parse(response.bodyAsText(), url),
                    )
            }
        } catch (cancellation: CancellationException) {
            // Rethrown before the generic catch, which would otherwise turn a cancellation into a
            // Network error.
            throw cancellation
        } catch (_: UpdateManifestException) {
            Fetched.Error(UpdateFailure.BadManifest)
        } catch (_: Exception) {
            Fetched.Error(UpdateFailure.Network)
        }
    }

    private sealed interface Fetched {
        data class Found(val info: UpdateInfo) : Fetched

        data object NoManifest : Fetched

        data class Error(val reason: UpdateFailure) : Fetched
    }

    private fun startDownload(info: UpdateInfo) {
        // The guarded transition comes before the id is bumped, so of two concurrent calls only
        // the winner starts a job.
        if (!transition(UpdateState.Downloading(info, 0L, info.sizeBytes)) { canStartDownload(it) }) return
        downloadId++
        val id = downloadId
        downloadJob = scope.launch { runDownload(info, id) }
    }

    @Volatile private var downloadId = 0

    /** Handle to the in-flight download so [cancelDownload] can cancel it outright
     *  (interrupting suspended network IO). */
    @Volatile private var downloadJob: Job? = null

    @Volatile private var downloadPath: String? = null

    private suspend fun runDownload(
        info: UpdateInfo,
        id: Int,
    ) {
        val path =
            try {
                platform.apkFile(info.versionCode)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                transition(UpdateState.DownloadFailed(info, UpdateFailure.Storage)) { isDownloading(it, info, id) }
                return
            }
        // Recorded so cancelDownload can delete the partial file.
        downloadPath = path
        val error =
            try {
                downloadTo(info, path, id)
            } catch (cancellation: CancellationException) {
                // Cancelled mid-download: drop back to a fresh Available and
                // remove the partial APK.
                if (transition(UpdateState.Available(info, false)) { isDownloading(it, info, id) }) {
                    runCatching { platform.delete(path) }
                }
                throw cancellation
            }
        if (error != null) {
            transition(UpdateState.DownloadFailed(info, error)) { isDownloading(it, info, id) }
            return
        }
        val canInstall = platform.canInstall()
        if (!transition(UpdateState.ReadyToInstall(info, path, needsPermission = !canInstall)) { isDownloading(it, info, id) }) return
        if (canInstall) {
            store.setAwaitingPermission(null)
            // Set just before handing off to the installer. onPaused clears it, so onResumed
            // re-launches the installer only when no pause happened in between.
            installerPending = true
            platform.install(path)
        }
    }

    private suspend fun proceedInstall(state: UpdateState.ReadyToInstall) {
        if (!platform.canInstall()) {
            // Permission is missing or was revoked, so the state returns to the permission
            // warning.
            commit(state.copy(needsPermission = true))
            return
        }
        store.setAwaitingPermission(null)
        commit(state.copy(needsPermission = false))
        installerPending = true
        platform.install(state.path)
    }

    /** Whether [state] is still the active download ([downloadId] equals [id])
     *  for [info]; a stale or cancelled download must not change the state. */
    private fun isDownloading(
        state: UpdateState,
        info: UpdateInfo,
        id: Int,
    ): Boolean =
        state is UpdateState.Downloading &&
            state.info.versionCode == info.versionCode &&
            downloadId == id

    /** Streams the APK to [path], hashing it and reporting progress. Returns null
     *  on success, an [UpdateFailure] otherwise; a failed or mismatching file is
     *  deleted. Cancellation propagates. */
    private suspend fun downloadTo(
        info: UpdateInfo,
        path: String,
        id: Int,
    ): UpdateFailure? {
        val hasher = Sha256Hasher()
        var storageFailed = false
        try {
            client.prepareGet(info.apkUrl).execute { response ->
                if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
                val channel = response.bodyAsChannel()
                val sink =
                    try {
                        platform.openSink(path)
                    } catch (e: Exception) {
                        // Marks the failure as local, so it is reported as Storage rather than
                        // Network.
                        storageFailed = true
                        throw e
                    }
                try {
                    val buffer = ByteArray(BUFFER_SIZE)
                    var received = 0L
                    var reported = 0L
                    while (true) {
                        // readAvailable returns -1 once the channel is exhausted, and may return
                        // fewer bytes than the buffer holds.
                        val read = channel.readAvailable(buffer, 0, buffer.size)
                        if (read < 0) break
                        try {
                            sink.write(buffer, 0, read)
                        } catch (e: Exception) {
                            storageFailed = true
                            throw e
                        }
                        hasher.update(buffer, 0, read)
                        received += read
                        // Throttles progress updates. With full 64 KiB reads, progress is
                        // published every second read (at 128 KiB, 256 KiB, …).
                        if (received - reported >= PROGRESS_STEP_BYTES) {
                            reported = received
                            transition(UpdateState.Downloading(info, received, info.sizeBytes)) {
                                isDownloading(it, info, id)
                            }
                        }
                    }
                } finally {
                    sink.close()
                }
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // A local write failure is reported as Storage, anything else as
            // Network.
            runCatching { platform.delete(path) }
            return if (storageFailed) UpdateFailure.Storage else UpdateFailure.Network
        }
        // The hash is checked only after the block returns, when the sink has already been closed.
        if (!hashMatches(info.sha256, hasher.digestHex())) {
            runCatching { platform.delete(path) }
            return UpdateFailure.HashMismatch
        }
        return null
    }

    private companion object {
        /**
         * 64 KiB read buffer, used both for hashing and for downloading.
         */
        const val BUFFER_SIZE = 65536
        /**
         * 100 KiB (102400 = 100 × 1024) between progress updates.
         */
        const val PROGRESS_STEP_BYTES = 102400L
    }
}
