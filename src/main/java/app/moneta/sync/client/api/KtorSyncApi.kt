/*
 * Implements the sync client over a shared Ktor HttpClient, with one method per server endpoint.
 * Each endpoint method builds a request against the given server base URL, adds headers through
 * common, encodes any JSON body with syncJson, and hands the request to call. call runs the
 * request, reads the body as text, and maps failures to exceptions: transport and decoding
 * failures become SyncNetworkException, non-success statuses become SyncApiException. Coroutine
 * cancellation passes through unchanged. No state is kept besides the client.
 */
package app.moneta.sync.client.api

import app.moneta.sync.protocol.api.ApiError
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
import app.moneta.sync.protocol.api.SyncPaths
import app.moneta.sync.protocol.api.syncJson

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException

class KtorSyncApi(private val http: HttpClient) : SyncApi {
    override suspend fun createFamily(server: String, bootstrapSecret: String, request: CreateFamilyRequest): SessionResponse =
        call(SessionResponse.serializer()) {
            http.post("$server/v1/families") {
                common(null)
                // The bootstrap secret is sent only here, and common(null) leaves out the
                // Authorization header.
                header("X-Bootstrap-Secret", bootstrapSecret)
                json(syncJson.encodeToString(CreateFamilyRequest.serializer(), request))
            }
        }

    override suspend fun join(server: String, request: JoinRequest): SessionResponse =
        call(SessionResponse.serializer()) {
            http.post("$server/v1/join") {
                // Joining is unauthenticated, so no bearer token is attached.
                common(null)
                json(syncJson.encodeToString(JoinRequest.serializer(), request))
            }
        }

    override suspend fun family(server: String, token: String): FamilyResponse =
        call(FamilyResponse.serializer()) { http.get("$server/v1/family") { common(token) } }

    override suspend fun createInvite(server: String, token: String): CreateInviteResponse =
        call(CreateInviteResponse.serializer()) { http.post("$server/v1/invites") { common(token) } }

    override suspend fun revokeDevice(server: String, token: String, deviceId: String) =
        call<Unit>(null) { http.delete("$server${SyncPaths.device(deviceId)}") { common(token) } }

    override suspend fun push(server: String, token: String, request: PushRequest): PushResponse =
        call(PushResponse.serializer()) {
            http.post("$server/v1/sync/push") {
                common(token)
                json(syncJson.encodeToString(PushRequest.serializer(), request))
            }
        }

    override suspend fun pull(server: String, token: String, after: Long, limit: Int): PullResponse =
        call(PullResponse.serializer()) {
            http.get("$server/v1/sync/pull") {
                common(token)
                // Paging values go as query parameters, so after = 0 and limit = 100 produce
                // ?after=0&limit=100.
                parameter("after", after)
                parameter("limit", limit)
            }
        }

    override suspend fun rates(server: String, token: String, after: Long, limit: Int): RatesResponse =
        call(RatesResponse.serializer()) {
            // Rates use the same after/limit paging as pull, against a different endpoint.
            http.get("$server/v1/rates") {
                common(token)
                parameter("after", after)
                parameter("limit", limit)
            }
        }

    override suspend fun reportLink(server: String, token: String): ReportLinkResponse =
        call(ReportLinkResponse.serializer()) { http.post("$server/v1/reports/link") { common(token) } }

    override suspend fun approveReportLogin(server: String, token: String, request: ReportLoginApproveRequest) =
        call<Unit>(null) {
            http.post("$server/v1/reports/login/approve") {
                common(token)
                json(syncJson.encodeToString(ReportLoginApproveRequest.serializer(), request))
            }
        }

    private fun HttpRequestBuilder.common(token: String?) {
        // Every request carries this protocol header with value 1, whether or not it is
        // authenticated.
        header("X-Moneta-Protocol", "1")
        // createFamily and join pass null, so only token-bearing calls send a bearer header.
        if (token != null) header(HttpHeaders.Authorization, "Bearer $token")
    }

    private fun HttpRequestBuilder.json(body: String) {
        // The body is already an encoded string, so the content type marks the raw text as JSON.
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    // A null serializer means the response body is ignored and Unit is returned.
    @Suppress("UNCHECKED_CAST")
    private suspend fun <T> call(serializer: KSerializer<T>?, request: suspend () -> HttpResponse): T {
        val response = try {
            request()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            throw SyncNetworkException(throwable)
        }

        val body = try {
            // Reading the body is a separate network step that can fail after the status arrived,
            // so it is mapped the same way.
            response.bodyAsText()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            throw SyncNetworkException(throwable)
        }

        if (!response.status.isSuccess()) {
            // The error body is decoded on a best-effort basis. For example, a 404 with plain text
            // yields SyncApiException(404, null, null).
            val error = runCatching {
                syncJson.decodeFromString(ApiError.serializer(), body)
            }.getOrNull()
            throw SyncApiException(response.status.value, error?.error, error?.message)
        }

        // This unchecked cast is correct only when T is Unit, which holds for both
        // call<Unit>(null) callers.
        if (serializer == null) return Unit as T
        return try {
            // A success response whose body does not match the expected type is reported as
            // SyncNetworkException, not as an API error.
            syncJson.decodeFromString(serializer, body)
        } catch (throwable: SerializationException) {
            throw SyncNetworkException(throwable)
        } catch (throwable: IllegalArgumentException) {
            throw SyncNetworkException(throwable)
        }
    }
}
