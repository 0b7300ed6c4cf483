/*
 * Runs its content under a Russian locale by copying the current configuration, setting ru-RU on
 * the copy and building a configuration context from it. Both that context and its configuration
 * are then provided through composition locals.
 */
package app.moneta.core.designsystem.component

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

/** Overrides the locale for [content] without touching the device settings. */
@Composable
fun RussianLocale(content: @Composable () -> Unit) {
    val context = LocalContext.current
    // Keyed on context, so the localized context is rebuilt only when the surrounding context
    // changes.
    val localized = remember(context) {
        // Changing a copy leaves the caller's context configuration untouched; the other settings
        // carry over.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag("ru-RU"))
        context.createConfigurationContext(config)
    }
    CompositionLocalProvider(
        LocalContext provides localized,
        LocalConfiguration provides localized.resources.configuration,
    ) { content() }
}
