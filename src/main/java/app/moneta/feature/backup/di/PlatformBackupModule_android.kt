/*
 * Android binding for the backup platform bridge, built once per Koin graph.
 */
package app.moneta.feature.backup.di

import android.content.Context
import app.moneta.feature.backup.platform.AndroidBackupPlatform
import app.moneta.feature.backup.platform.BackupPlatform
import org.koin.core.module.Module
import org.koin.dsl.module

/** The per-platform bindings, including the [BackupPlatform] bridge. */
public fun platformBackupModule(): Module = module {
    // Uses the application context, so the long-lived singleton does not hold on to a short-lived
    // context such as an Activity.
    single<BackupPlatform> { AndroidBackupPlatform(get<Context>().applicationContext) }
}
