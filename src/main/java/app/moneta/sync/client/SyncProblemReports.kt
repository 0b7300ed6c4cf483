package app.moneta.sync.client

import app.moneta.core.model.common.AppVersion
import app.moneta.core.model.common.ProblemReports
import app.moneta.core.model.common.SignInResult
import app.moneta.core.model.common.SyncServerAddress
import app.moneta.core.model.common.issueFormAddress
import app.moneta.core.model.common.issueFormUrl
import app.moneta.sync.client.api.SyncApiException
import app.moneta.sync.client.engine.SyncEngine

import java.util.concurrent.CancellationException

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Client backend for the bug reporter ([ProblemReports]).
 *
 * A link fetch that errors or stalls (bounded by [linkTimeout]) degrades
 * to the base form without it.
 */
class SyncProblemReports(
    private val engine: SyncEngine,
    private val address: SyncServerAddress,
    private val version: AppVersion,
    private val linkTimeout: Duration = LINK_TIMEOUT,
) : ProblemReports {

  /**
   * This reflects only whether a relay address is set; the engine is never contacted.
   */
  override suspend fun isAvailable(): Boolean = base() != null

  override suspend fun formUrl(): String? {
    val base = base() ?: return null
    // The one-use token rides the form URL. It is only fetched when a relay address
    // is configured; a failure or a stall degrades to the base form rather than
    // blocking the report.
    val token = withTimeoutOrNull(linkTimeout) {
      // A timeout inside this block surfaces as a cancellation, which quietly rethrows, so
      // withTimeoutOrNull still sees it and yields null; a missing link also leaves the token
      // null.
      quietly { engine.reportLink()?.token }
    }
    return issueFormUrl(base, token, version.name())
  }

  override suspend fun identity(): String? = quietly { engine.reporterName() }

  // Maps the engine's concrete HTTP failures to the contract's transport-agnostic
  // reasons.
  override suspend fun approveSignIn(code: String): SignInResult =
    if (quietly { engine.isActive() } != true) SignInResult.NotInFamily
    else try {
      if (engine.approveReportLogin(code)) SignInResult.Approved else SignInResult.NotFound
    } catch (e: CancellationException) {
      // This catch must precede the generic Exception one, or cancellation would be reported as
      // Offline.
      throw e // keep cooperative cancellation
    } catch (e: SyncApiException) {
      // Statuses other than 401 and 429 all become ServerError.
      when (e.status) {
        401 -> SignInResult.NotInFamily
        429 -> SignInResult.RateLimited
        else -> SignInResult.ServerError
      }
    } catch (e: Exception) {
      // Any failure that is not a SyncApiException counts as Offline.
      SignInResult.Offline
    }

  /** The issue form address for the current relay, or `null` when there is no relay. */
  private suspend fun base(): String? =
    address.current()?.let { issueFormAddress(it) }

  // Runs the block, turning any failure except cancellation into null.
  private suspend fun <T> quietly(block: suspend () -> T): T? = try {
    block()
  } catch (e: CancellationException) {
    throw e // keep cooperative cancellation
  } catch (e: Exception) {
    null
  }

  companion object {
    // Bounds the issue-link fetch; on expiry the form opens without the token.
    val LINK_TIMEOUT = 5.toDuration(DurationUnit.SECONDS)
  }
}
