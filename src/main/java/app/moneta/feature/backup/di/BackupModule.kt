/*
 * Wires backup and restore into Koin: it pulls in the platform bindings, builds one shared
 * BackupService exposed only as BackupOperations, and keeps one file-backed theme preference. The
 * two Settings ViewModels are factories, so each request gets a fresh instance. Because they
 * depend on the singletons, every instance shares the same service and theme preference. Optional
 * core services are resolved with getOrNull and replaced by their None objects when the graph has
 * no binding.
 */
package app.moneta.feature.backup.di

import app.cash.sqldelight.db.SqlDriver
import app.moneta.core.database.MonetaDatabase
import app.moneta.core.model.common.AppUpdates
import app.moneta.core.model.common.FamilyMembership
import app.moneta.core.model.common.ProblemReports
import app.moneta.core.model.common.SyncSummary
import app.moneta.core.model.repository.AccountRepository
import app.moneta.core.model.repository.CategoryRepository
import app.moneta.core.model.repository.ExchangeRateRepository
import app.moneta.core.model.repository.SettingsRepository
import app.moneta.core.model.repository.TagRepository
import app.moneta.core.rates.TrackedCurrencies
import app.moneta.feature.backup.BackupService
import app.moneta.feature.backup.BackupOperations
import app.moneta.feature.backup.platform.BackupPlatform
import app.moneta.feature.backup.settings.BackupViewModel
import app.moneta.feature.backup.settings.FileThemePreference
import app.moneta.feature.backup.settings.SettingsViewModel
import app.moneta.feature.backup.settings.ThemePreference
import kotlinx.datetime.TimeZone
import org.koin.core.module.Module
import org.koin.dsl.module
import kotlin.time.Clock

/** Backup & restore: the platform bridge, the backup service, and the Settings ViewModels. */
public val backupModule: Module = module {
    // Supplies the BackupPlatform binding that the BackupService definition resolves with get;
    // without it, resolving BackupOperations would fail.
    includes(platformBackupModule())

    single<BackupOperations> {
        // The time zone is passed as a lambda, so the system default is read whenever the service
        // calls it rather than fixed once when the singleton is created.
        BackupService(
            get<SqlDriver>(),
            get<BackupPlatform>(),
            MonetaDatabase.Schema,
            get<Clock>(),
            { TimeZone.currentSystemDefault() },
        )
    }

    // A single instance, so every SettingsViewModel reads and writes the same theme preference.
    single<ThemePreference> { FileThemePreference(get()) }

    // Optional core abstractions fall back to their no-op defaults when absent from the graph.
    factory {
        BackupViewModel(
            operations = get<BackupOperations>(),
            membership = getOrNull<FamilyMembership>() ?: FamilyMembership.None,
        )
    }
    // Also a factory, so each screen gets its own ViewModel but shares the singleton repositories
    // and clock.
    factory {
        SettingsViewModel(
            settings = get<SettingsRepository>(),
            accounts = get<AccountRepository>(),
            categories = get<CategoryRepository>(),
            tags = get<TagRepository>(),
            themePreference = get<ThemePreference>(),
            tracked = get<TrackedCurrencies>(),
            rates = get<ExchangeRateRepository>(),
            clock = get<Clock>(),
            appUpdates = getOrNull<AppUpdates>() ?: AppUpdates.None,
            syncSummary = getOrNull<SyncSummary>() ?: SyncSummary.None,
            problemReports = getOrNull<ProblemReports>() ?: ProblemReports.None,
        )
    }
}
