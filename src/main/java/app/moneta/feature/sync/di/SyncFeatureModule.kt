package app.moneta.feature.sync.di

import app.moneta.core.model.common.DefaultServerAddress
import app.moneta.core.model.common.JoinLinkInbox
import app.moneta.core.model.common.SyncSummary
import app.moneta.feature.sync.SyncViewModel
import app.moneta.feature.sync.settingsLine
import app.moneta.sync.client.engine.SyncEngine
import kotlinx.coroutines.flow.map
import kotlinx.datetime.TimeZone
import kotlin.time.Clock
import org.koin.core.module.Module
import org.koin.dsl.module

val syncFeatureModule: Module = module {
    // The default server comes from an optional DefaultServerAddress binding and falls
    // back to DefaultServerAddress.None when none is wired. A JoinLinkInbox binding is
    // optional as well; without one the view model gets null.
    factory {
        // As a factory, every request builds a fresh view model and looks the optional bindings up
        // again.
        SyncViewModel(
            engine = get<SyncEngine>(),
            getOrNull<DefaultServerAddress>() ?: DefaultServerAddress.None,
            joinLinks = getOrNull<JoinLinkInbox>(),
        )
    }
    // The sync summary line, derived from the engine's status flow using the current
    // clock and the system default time zone. The engine is resolved once here, not
    // inside the lambda.
    single {
        val engine = get<SyncEngine>()
        SyncSummary {
            // Time and zone are read on each status emission, so the line reflects that update,
            // not when this single was created.
            engine.status.map { settingsLine(it, Clock.System.now(), TimeZone.currentSystemDefault()) }
        }
    }
}
