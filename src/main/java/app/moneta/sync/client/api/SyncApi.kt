/*
 * Declares the calls SyncEngine makes to the server. Two calls open a session without a device
 * token and return the token that SyncEngine stores. The rest send that token to read the family,
 * manage invites and devices, page records and rates by cursor, and handle problem reports.
 * SyncEngine owns the session state and turns revoked or outdated answers into its status.
 */
package app.moneta.sync.client.api

import app.moneta.sync.protocol.api.CreateFamilyRequest
import app.moneta.sync.protocol.api.CreateInviteResponse
import app.moneta.sync.protocol.api.FamilyResponse
import app.moneta.sync.protocol.api.JoinRequest
import app.moneta.sync.protocol.api.PullResponse
import app.moneta.sync.protocol.api.PushRequest
import app.moneta.sync.protocol.api.PushResponse
import app.moneta.sync.protocol.api.RatesResponse
import app.moneta.sync.protocol.api.ReportLinkResponse
import app.moneta.sync.protocol.api.ReportLoginApproveRequest
import app.moneta.sync.protocol.api.SessionResponse

/**
 * The sync server's endpoints. Every call takes the server base URL; the authenticated ones take
 * the device token too. A transport or decoding failure throws [SyncNetworkException], a non-2xx
 * answer throws [SyncApiException].
 */
interface SyncApi {
    /**
     * Authenticates with the server's bootstrap secret instead of a token; SyncEngine puts its
     * local author id in the request as memberId.
     */
    suspend fun createFamily(server: String, bootstrapSecret: String, request: CreateFamilyRequest): SessionResponse

    /**
     * The invite code inside JoinRequest is the only credential.
     */
    suspend fun join(server: String, request: JoinRequest): SessionResponse

    suspend fun family(server: String, token: String): FamilyResponse

    suspend fun createInvite(server: String, token: String): CreateInviteResponse

    /**
     * SyncEngine passes its own deviceId here to leave a family, and another device's id to revoke
     * that device.
     */
    suspend fun revokeDevice(server: String, token: String, deviceId: String)

    /**
     * SyncEngine sends at most SyncLimits.PUSH_MAX_RECORDS records per call and matches
     * PushResponse.rejected by type and id.
     */
    suspend fun push(server: String, token: String, request: PushRequest): PushResponse

    /**
     * Cursor paging: after is the previous page's after value, and SyncEngine keeps calling while
     * hasMore is true.
     */
    suspend fun pull(server: String, token: String, after: Long, limit: Int): PullResponse

    suspend fun rates(server: String, token: String, after: Long, limit: Int): RatesResponse

    suspend fun reportLink(server: String, token: String): ReportLinkResponse

    /**
     * SyncEngine reads a 404 from this call as an unknown code, not as a failure.
     */
    suspend fun approveReportLogin(server: String, token: String, request: ReportLoginApproveRequest)
}
