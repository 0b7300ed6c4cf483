/*
 * Starts the Compose app with an Android database platform and a Koin module binding the
 * application context, the join-link inbox and the default server address. Join links from the
 * launch intent and from later intents are parsed and offered to that same inbox. The dark-theme
 * callback reapplies edge-to-edge with transparent bars in the matching style.
 */
package app.moneta.android

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import app.moneta.app.App
import app.moneta.core.database.AndroidDatabasePlatform
import app.moneta.core.model.common.DefaultServerAddress
import app.moneta.core.model.common.JoinLinkInbox
import app.moneta.core.model.common.parseJoinLink
import org.koin.dsl.module

/** The launcher: hands the platform pieces to [App] and join links to its [JoinLinkInbox]. */
class MainActivity : ComponentActivity() {
    /**
     * The Koin module returns this same object, so links offered here reach whatever injects the
     * inbox.
     */
    private val joinLinks = JoinLinkInbox()

    private val platformModules by lazy {
        listOf(
            module {
                single<Context> { applicationContext }
                single { joinLinks }
                single<DefaultServerAddress> { DefaultServerAddress { BuildConfig.DEFAULT_SERVER_URL } }
            },
        )
    }

    private val databasePlatform by lazy { AndroidDatabasePlatform(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so a link in the launch intent is offered before the UI
        // first composes.
        offerJoinLink(intent)
        setContent {
            App(
                databasePlatform = databasePlatform,
                platformModules = platformModules,
                onDarkThemeResolved = { dark ->
                    val bars = if (dark) SystemBarStyle.dark(Color.TRANSPARENT)
                    else SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
                    enableEdgeToEdge(statusBarStyle = bars, navigationBarStyle = bars)
                },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        offerJoinLink(intent)
    }

    private fun offerJoinLink(intent: Intent?) {
        // A null intent, a missing data string or a null result from parseJoinLink offers nothing.
        intent?.dataString?.let(::parseJoinLink)?.let(joinLinks::offer)
    }
}
