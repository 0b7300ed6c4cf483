/*
 * Builds the app's dependency graph in Koin, then inside it starts the rates refresh, sync
 * scheduler and start-up update check as composition-scoped effects. It resolves one dark-theme
 * flag from the caller's override, the stored theme mode or the system setting, reports it through
 * onDarkThemeResolved, and draws AppShell under that theme.
 */
package app.moneta.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.moneta.app.di.appModule
import app.moneta.app.di.featureModules
import app.moneta.app.navigation.AppShell
import app.moneta.core.database.DatabasePlatform
import app.moneta.core.database.databaseModule
import app.moneta.core.designsystem.theme.MonetaTheme
import app.moneta.core.rates.RatesRefresher
import app.moneta.core.rates.di.ratesModule
import app.moneta.feature.backup.settings.ThemeMode
import app.moneta.feature.backup.settings.ThemePreference
import app.moneta.feature.update.UpdateController
import app.moneta.imports.zenmoney.di.zenmoneyModule
import app.moneta.sync.client.SyncScheduler
import app.moneta.sync.client.di.syncModule

import org.koin.compose.KoinApplication
import org.koin.compose.koinInject
import org.koin.core.module.Module
import org.koin.dsl.koinConfiguration

/**
 * Корневая композиция: системная тема, Koin, переключатель тем и [AppShell].
 *
 * Эффективная тема передаётся в [onDarkThemeResolved] через [SideEffect],
 * чтобы платформа могла подстроиться под фон приложения.
 */
@Composable
fun App(
    databasePlatform: DatabasePlatform,
    platformModules: List<Module> = emptyList(),
    darkTheme: Boolean? = null,
    onDarkThemeResolved: (Boolean) -> Unit = {},
) {
    // Keyed on both arguments, so passing a new platformModules list instance rebuilds the
    // configuration; platform modules are appended after every shared and feature module.
    val koinConfiguration =
        remember(databasePlatform, platformModules) {
            koinConfiguration {
                modules(
                    appModule,
                    databaseModule(databasePlatform),
                    ratesModule,
                    zenmoneyModule,
                    syncModule,
                    *featureModules.toTypedArray(),
                    *platformModules.toTypedArray(),
                )
            }
        }
    KoinApplication(configuration = koinConfiguration) {
        // Фоновое обновление курсов.
        val refresher = koinInject<RatesRefresher>()
        // Each effect is keyed on the injected instance, so it starts once per instance and is
        // cancelled when App leaves the composition.
        LaunchedEffect(refresher) { refresher.refreshIfStale() }

        // Фоновый sync.
        val syncScheduler = koinInject<SyncScheduler>()
        LaunchedEffect(syncScheduler) { syncScheduler.run() }

        // Проверка обновлений при старте.
        val updateController = koinInject<UpdateController>()
        LaunchedEffect(updateController) { updateController.checkOnStart() }

        val themePreference = koinInject<ThemePreference>()
        // The flow is remembered so recomposition keeps one collection instead of calling
        // observe() again.
        val themeFlow = remember(themePreference) { themePreference.observe() }
        // Seeding with cached() lets the first frame use the last known mode; if that is null,
        // AppShell stays hidden until the flow emits.
        val themeMode by themeFlow.collectAsState(initial = themePreference.cached())
        val system = isSystemInDarkTheme()
        // The explicit override wins; otherwise a stored mode decides, and any other mode,
        // including null, follows the system, e.g. override null, mode Light, system dark gives
        // false.
        val dark =
            when {
                darkTheme != null -> darkTheme
                themeMode == ThemeMode.Light -> false
                themeMode == ThemeMode.Dark -> true
                else -> system
            }
        // Одна эффективная тема — и для палитры, и для onDarkThemeResolved.
        SideEffect { onDarkThemeResolved(dark) }
        MonetaTheme(darkTheme = dark) {
            // MonetaTheme.colors is read inside MonetaTheme, so the surface color matches the
            // resolved flag.
            Surface(modifier = Modifier.fillMaxSize(), color = MonetaTheme.colors.surface) {
                // Пока режим темы неизвестен, вместо AppShell виден только фон Surface.
                if (darkTheme != null || themeMode != null) AppShell()
            }
        }
    }
}
