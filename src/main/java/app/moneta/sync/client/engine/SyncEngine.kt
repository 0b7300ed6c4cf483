package app.moneta.sync.client.engine

import app.cash.sqldelight.db.SqlDriver
import app.moneta.core.database.MonetaDatabase
import app.moneta.sync.client.SyncTokenStore
import app.moneta.sync.client.api.SyncApi
import app.moneta.sync.client.api.SyncApiException
import app.moneta.sync.client.api.SyncNetworkException
import app.moneta.sync.client.store.SyncLocal
import app.moneta.sync.client.store.SyncStore
import app.moneta.sync.protocol.Hlc
import app.moneta.sync.protocol.api.ApiErrors
import app.moneta.sync.protocol.api.CreateFamilyRequest
import app.moneta.sync.protocol.api.CreateInviteResponse
import app.moneta.sync.protocol.api.FamilyResponse
import app.moneta.sync.protocol.api.JoinRequest
import app.moneta.sync.protocol.api.PushRequest
import app.moneta.sync.protocol.api.ReportLinkResponse
import app.moneta.sync.protocol.api.ReportLoginApproveRequest
import app.moneta.sync.protocol.api.Role
import app.moneta.sync.protocol.api.SessionResponse
import app.moneta.sync.protocol.api.SyncLimits
import app.moneta.sync.protocol.api.syncJson
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The device's side of family sync: the session with the server, and the cycle that moves
 * records between the local database and the server.
 *
 * - [createFamily] opens a session and stages every local row for the first push; [join] opens
 *   one and lets the family's rows replace the local ones; [leave] / [disconnect] close it and
 *   keep the rows.
 * - [sync] pulls every page after the saved cursor into the inbox, applies it through [Replica],
 *   then pushes the outbox in batches of at most [SyncLimits.PUSH_MAX_RECORDS]. Without a session
 *   it does nothing, and it never throws for a failed cycle: the failure becomes [status]'s
 *   problem.
 * - A 401 / `device_revoked` answer turns the session [SyncStatus.Revoked], a 426 /
 *   `unsupported_version` one [SyncStatus.Outdated]; both are kept across restarts.
 *
 * Database work runs on [dispatcher]; one operation on the session runs at a time.
 */
class SyncEngine(
    private val database: MonetaDatabase,
    private val driver: SqlDriver,
    private val api: SyncApi,
    private val tokenStore: SyncTokenStore,
    private val clock: Clock,
    private val dispatcher: CoroutineDispatcher,
) {
    private val q = database.syncQueries
    private val local = SyncLocal(q)
    private val store = SyncStore(q)
    private val mutex = Mutex()

    private var loaded = false
    private var stamps: Stamps? = null
    private var replica: Replica? = null
    private var running = false
    private var problem: SyncProblem? = null

    private val mutableStatus = MutableStateFlow<SyncStatus>(SyncStatus.NotConnected)
    private val mutableFamily = MutableStateFlow<FamilyResponse?>(null)

    /** The session and the last cycle, as the UI shows them. [SyncStatus.NotConnected] until [load]. */
    val status: StateFlow<SyncStatus> = mutableStatus.asStateFlow()

    /** The last family snapshot fetched from the server; null outside a family. */
    val family: StateFlow<FamilyResponse?> = mutableFamily.asStateFlow()

    /** Reads the saved session and family; the other calls do it first when it hasn't run. */
    suspend fun load() {
        mutex.withLock { loadSaved() }
    }

    /** One full cycle: pull, apply, push. A no-op without a session. */
    suspend fun sync() {
        mutex.withLock {
            ensureLoaded()
            val session = session() ?: return
            running = true
            publish()
            problem = try {
                cycle(session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: SyncNetworkException) {
                SyncProblem.Network(e.message)
            } catch (e: SyncApiException) {
                noteSessionError(e)
                SyncProblem.Server(e.status, e.error)
            } catch (e: Exception) {
                SyncProblem.Failure(e.message)
            } finally {
                running = false
            }
            publish()
        }
    }

    /** Turns the local edits logged since the last pass into outbox records. A no-op without a session. */
    suspend fun capture() {
        mutex.withLock {
            ensureLoaded()
            val replica = replica ?: return
            withContext(dispatcher) {
                database.transaction {
                    replica.capture()
                    saveClock()
                }
            }
            publish()
        }
    }

    /**
     * Pulls the server's rates after the saved rates cursor, page by page, into [sink].
     *
     * @return false without a session or when a page failed; the pages before it stay applied.
     */
    suspend fun syncRates(sink: ServerRatesSink): Boolean {
        val session = lockedSession() ?: return false
        return try {
            var after = withContext(dispatcher) { local.ratesCursor }
            do {
                val page = authorized { api.rates(session.server, session.token, after, SyncLimits.PULL_MAX_LIMIT) }
                sink.accept(page)
                after = page.after
                withContext(dispatcher) { local.ratesCursor = after }
            } while (page.hasMore)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /** The saved server address; it outlives the family. */
    suspend fun serverUrl(): String? = withContext(dispatcher) { local.serverUrl }

    /** Whether this device is in a family and its access has not been revoked. */
    suspend fun isActive(): Boolean =
        withContext(dispatcher) { local.deviceId != null && local.state != STATE_REVOKED }

    /** Fetches the family's members and devices. A no-op without a session. */
    suspend fun refreshFamily() {
        val session = lockedSession() ?: return
        val family = authorized { api.family(session.server, session.token) }
        withContext(dispatcher) {
            local.familyJson = syncJson.encodeToString(FamilyResponse.serializer(), family)
        }
        mutableFamily.value = family
        publish()
    }

    /**
     * Creates a family on [serverUrl] with this device as its owner's first device, then shares
     * every local row with it. [bootstrapSecret] is the server's bootstrap secret.
     */
    suspend fun createFamily(
        serverUrl: String,
        bootstrapSecret: String,
        familyName: String,
        memberName: String,
        deviceName: String,
    ) {
        val server = serverAddress(serverUrl)
        mutex.withLock {
            ensureLoaded()
            // The local author becomes the member, so rows written before keep their author.
            val memberId = withContext(dispatcher) { local.authorId }
            val session = api.createFamily(
                server,
                bootstrapSecret,
                CreateFamilyRequest(familyName, memberName, deviceName, memberId),
            )
            connect(server, session, joining = false)
        }
        afterConnect()
    }

    /**
     * Joins the family that issued [inviteCode] as a new member. The local rows give way to the
     * family's data on the first pull, and none of them is pushed.
     */
    suspend fun join(serverUrl: String, inviteCode: String, memberName: String, deviceName: String) {
        val server = serverAddress(serverUrl)
        mutex.withLock {
            ensureLoaded()
            val memberId = withContext(dispatcher) { local.authorId }
            val session = api.join(server, JoinRequest(inviteCode, memberName, deviceName, memberId))
            connect(server, session, joining = true)
        }
        afterConnect()
    }

    /** A new invite code for the family. */
    suspend fun createInvite(): CreateInviteResponse {
        val session = requireSession()
        return authorized { api.createInvite(session.server, session.token) }
    }

    /** Revokes another device of the family, then refreshes the family. */
    suspend fun revokeDevice(deviceId: String) {
        val session = requireSession()
        authorized { api.revokeDevice(session.server, session.token, deviceId) }
        refreshQuietly()
    }

    /** Leaves the family: the server revokes this device, then the session is dropped here. */
    suspend fun leave() {
        val session = requireSession()
        authorized { api.revokeDevice(session.server, session.token, session.deviceId) }
        disconnect()
    }

    /** Drops the session without asking the server; the local rows stay. */
    suspend fun disconnect() {
        mutex.withLock {
            ensureLoaded()
            tokenStore.clear()
            withContext(dispatcher) {
                database.transaction {
                    store.clearAll()
                    local.clearFamily()
                }
            }
            stamps = null
            replica = null
            problem = null
            mutableFamily.value = null
            publish()
        }
    }

    /** A one-use token that links a problem report to this device; null without a session. */
    suspend fun reportLink(): ReportLinkResponse? {
        val session = lockedSession() ?: return null
        return authorized { api.reportLink(session.server, session.token) }
    }

    /** This device's member name in the family snapshot; null outside a family. */
    suspend fun reporterName(): String? {
        val memberId = withContext(dispatcher) { local.memberId } ?: return null
        return mutableFamily.value?.members?.firstOrNull { it.id == memberId }?.name
    }

    /**
     * Approves the site sign-in that shows [code].
     *
     * @return false without a session or when the server knows no such code (404).
     */
    suspend fun approveReportLogin(code: String): Boolean {
        val session = lockedSession() ?: return false
        return try {
            authorized { api.approveReportLogin(session.server, session.token, ReportLoginApproveRequest(code)) }
            true
        } catch (e: SyncApiException) {
            if (e.status == 404) false else throw e
        }
    }

    private suspend fun cycle(session: Session): SyncProblem? {
        val replica = checkNotNull(replica)
        // Pull: each page lands in the inbox together with the cursor after it, so a page is
        // never both lost and skipped.
        var after = withContext(dispatcher) { local.cursor }
        do {
            val page = api.pull(session.server, session.token, after, SyncLimits.PULL_MAX_LIMIT)
            withContext(dispatcher) {
                database.transaction {
                    store.addInbox(page.records)
                    local.cursor = page.after
                }
            }
            after = page.after
        } while (page.hasMore)

        val skipped = withContext(dispatcher) {
            database.transactionWithResult {
                replica.applyInbox(session.memberId, clock.now().toEpochMilliseconds()).also { saveClock() }
            }
        }

        // Push: the outbox after apply, which keeps only the local values that won the merge.
        val batch = withContext(dispatcher) {
            database.transactionWithResult {
                replica.capture()
                saveClock()
                replica.pushBatch()
            }
        }
        for (sent in batch.chunked(SyncLimits.PUSH_MAX_RECORDS)) {
            val response = api.push(session.server, session.token, PushRequest(sent))
            val rejected = response.rejected.map { it.type to it.id }.toSet()
            withContext(dispatcher) {
                database.transaction { replica.acknowledge(sent, rejected) }
            }
        }

        withContext(dispatcher) {
            database.transaction {
                local.lastSyncAt = clock.now().toEpochMilliseconds()
                // A cycle that got through clears an earlier "outdated" answer.
                local.state = STATE_CONNECTED
            }
        }
        val first = skipped.firstOrNull() ?: return null
        return SyncProblem.Skipped(skipped.size, "${first.type} ${first.id}: ${first.reason}")
    }

    /** Saves a new session and stages every local row for its first push, or drops them when [joining]. */
    private suspend fun connect(server: String, session: SessionResponse, joining: Boolean) {
        tokenStore.save(session.token)
        withContext(dispatcher) {
            database.transaction {
                local.clearFamily()
                local.serverUrl = server
                local.familyId = session.familyId
                local.deviceId = session.deviceId
                local.memberId = session.memberId
                local.role = session.role.name
                local.state = STATE_CONNECTED
                // Later local edits are written under the member's id.
                local.authorId = session.memberId
                val replica = openReplica(session.deviceId)
                if (joining) {
                    replica.dropEverything(clock.now().toEpochMilliseconds())
                } else {
                    replica.stageEverything(session.deviceId)
                }
                saveClock()
            }
        }
        problem = null
        mutableFamily.value = null
        publish()
    }

    /** The first family snapshot and the first cycle; neither undoes a session that was opened. */
    private suspend fun afterConnect() {
        refreshQuietly()
        sync()
    }

    private suspend fun refreshQuietly() {
        try {
            refreshFamily()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The snapshot is fetched again when the sync screen opens.
        }
    }

    /** Runs an authenticated call, keeping a revoked or outdated answer as the session state. */
    private suspend fun <T> authorized(call: suspend () -> T): T =
        try {
            call()
        } catch (e: SyncApiException) {
            noteSessionError(e)
            throw e
        }

    private suspend fun noteSessionError(e: SyncApiException) {
        val state = when {
            e.status == 401 || e.error == ApiErrors.DEVICE_REVOKED || e.error == ApiErrors.UNAUTHORIZED ->
                STATE_REVOKED
            e.status == 426 || e.error == ApiErrors.UNSUPPORTED_VERSION -> STATE_OUTDATED
            else -> return
        }
        withContext(dispatcher) { local.state = state }
        publish()
    }

    private suspend fun ensureLoaded() {
        if (!loaded) loadSaved()
    }

    private suspend fun loadSaved() {
        withContext(dispatcher) {
            mutableFamily.value = local.familyJson?.let { syncJson.decodeFromString(FamilyResponse.serializer(), it) }
            local.deviceId?.let(::openReplica)
        }
        loaded = true
        publish()
    }

    private fun openReplica(deviceId: String): Replica {
        val stamps = Stamps(deviceId) { clock.now().toEpochMilliseconds() }
        // Stamps issued before a restart stay below every new one.
        local.lastHlc?.let { stamps.receive(Hlc.parse(it)) }
        this.stamps = stamps
        return Replica(q, driver, store, stamps) { Uuid.random().toString() }.also { replica = it }
    }

    private fun saveClock() {
        stamps?.last?.let { local.lastHlc = it.toString() }
    }

    private suspend fun session(): Session? {
        val saved = withContext(dispatcher) {
            val server = local.serverUrl
            val deviceId = local.deviceId
            val memberId = local.memberId
            if (server == null || deviceId == null || memberId == null || local.state == STATE_REVOKED) null
            else Triple(server, deviceId, memberId)
        } ?: return null
        val token = tokenStore.read() ?: return null
        return Session(saved.first, token, saved.second, saved.third)
    }

    /** The saved session, read under the lock; null outside a family or after a revocation. */
    private suspend fun lockedSession(): Session? =
        mutex.withLock {
            ensureLoaded()
            session()
        }

    private suspend fun requireSession(): Session =
        lockedSession() ?: throw IllegalStateException("This device is not in a family")

    private suspend fun publish() {
        mutableStatus.value = withContext(dispatcher) { currentStatus() }
    }

    private fun currentStatus(): SyncStatus {
        val deviceId = local.deviceId ?: return SyncStatus.NotConnected
        return when (local.state) {
            STATE_REVOKED -> SyncStatus.Revoked
            STATE_OUTDATED -> SyncStatus.Outdated
            else -> SyncStatus.Connected(
                familyName = mutableFamily.value?.name,
                role = local.role?.let { role -> Role.entries.firstOrNull { it.name == role } },
                deviceId = deviceId,
                lastSyncAt = local.lastSyncAt,
                pending = q.countOutboxPending().executeAsOne(),
                running = running,
                problem = problem,
                rejected = q.countOutboxRejected().executeAsOne(),
            )
        }
    }

    /** The server address as typed: trimmed, without a trailing slash. */
    private fun serverAddress(serverUrl: String): String = serverUrl.trim().trimEnd('/')

    private class Session(val server: String, val token: String, val deviceId: String, val memberId: String)

    private companion object {
        // Values of SyncLocal.state.
        const val STATE_CONNECTED = "connected"
        const val STATE_REVOKED = "revoked"
        const val STATE_OUTDATED = "outdated"
    }
}
