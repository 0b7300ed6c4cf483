package app.moneta.imports.zenmoney.api

import app.moneta.imports.zenmoney.ZenmoneyDiffSource
import app.moneta.imports.zenmoney.dto.ZenmoneyDiff
import app.moneta.imports.zenmoney.dto.ZenmoneyDiffParser
import app.moneta.imports.zenmoney.model.ZenmoneyFetchError
import app.moneta.imports.zenmoney.model.ZenmoneyToken

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kotlin.time.Clock

/**
 * Loads the complete ZenMoney diff. Tokens are supplied per request and are neither logged
 * nor retained by the client.
 */
class ZenmoneyApiClient(
    private val httpClient: HttpClient,
    private val clock: Clock,
    private val diffUrl: String = DIFF_URL,
) : ZenmoneyDiffSource {
    /**
     * Maps request failures to ZenmoneyFetchError: Unauthorized, Server, Network or
     * InvalidResponse.
     */
    override suspend fun fetchFullDiff(token: ZenmoneyToken): ZenmoneyDiff {
        val body = buildJsonObject {
            // Seconds since the epoch, not milliseconds.
            put("currentClientTimestamp", clock.now().epochSeconds)
            // Zero asks for changes since the beginning, which is what makes the diff full.
            put("serverTimestamp", 0)
        }.toString()

        val responseText = try {
            val response = httpClient.post(diffUrl) {
                header(HttpHeaders.Authorization, "Bearer ${token.value}")
                contentType(ContentType.Application.Json)
                setBody(body)
            }
            val status = response.status
            when {
                // Both 401 and 403 mean the token was refused.
                status == HttpStatusCode.Unauthorized ||
                    status == HttpStatusCode.Forbidden -> {
                    throw ZenmoneyFetchError.Unauthorized()
                }

                // Any other non-2xx status, e.g. 500, becomes Server carrying that code.
                !status.isSuccess() -> {
                    throw ZenmoneyFetchError.Server(status.value)
                }
            }
            response.bodyAsText()
        } catch (error: ZenmoneyFetchError) {
            // Rethrown so the Exception catch below cannot relabel Unauthorized or Server as
            // Network.
            throw error
        } catch (error: CancellationException) {
            // Coroutine cancellation uses this class on the JVM; it must propagate, not become
            // Network.
            throw error
        } catch (_: Exception) {
            // Any other failure while sending or reading the request is reported as a network error.
            throw ZenmoneyFetchError.Network()
        }

        return try {
            // Parsing runs on Dispatchers.Default. SerializationException is an
            // IllegalArgumentException, so this catch covers both a malformed body
            // and one that isn't a valid diff.
            withContext(Dispatchers.Default) { ZenmoneyDiffParser.parse(responseText) }
        } catch (_: IllegalArgumentException) {
            throw ZenmoneyFetchError.InvalidResponse()
        }
    }

    companion object {
        const val DIFF_URL = "https://api.zenmoney.ru/v8/diff/"
        const val REQUEST_TIMEOUT_MILLIS = 60_000L
    }
}
