/*
 * Returns a callback that wraps the given text in an ACTION_SEND intent and starts it through the
 * system chooser, using the current composition's context.
 */
@file:JvmName("TextSharer_androidKt")

package app.moneta.feature.sync

import android.content.Intent

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** System share sheet over a text/plain payload. */
@Composable
internal fun rememberTextSharer(): (String) -> Unit {
    val context = LocalContext.current
    // Keyed on context, so recompositions reuse the same lambda and a new one is built only when
    // the context changes.
    return remember(context) {
        { text: String ->
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(send, null))
        }
    }
}
