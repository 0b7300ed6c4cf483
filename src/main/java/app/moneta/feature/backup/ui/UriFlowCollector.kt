package app.moneta.feature.backup.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.ui.platform.UriHandler

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Opens each emitted link in a browser, or shows a snackbar if that fails. */
internal class UriFlowCollector(
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val uriHandler: UriHandler,
) : FlowCollector<String> {
    /**
     * showSnackbar suspends until the message is dismissed or times out, so a later link is not
     * opened until then.
     */
    override suspend fun emit(value: String) {
        try {
            uriHandler.openUri(value)
        } catch (_: Throwable) {
            // No app could open the link; tell the user instead of crashing.
            snackbar.showSnackbar(
                "Не нашлось браузера, чтобы открыть форму",
            )
        }
    }
}
