/*
 * Supplies a Koin module that binds one shared Android update platform, which the update module
 * pulls in.
 */
package app.moneta.feature.update.di

import android.content.Context
import app.moneta.feature.update.AndroidUpdatePlatform
import app.moneta.feature.update.UpdatePlatform
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The Android [UpdatePlatform], built on the application [Context].
 */
fun platformUpdateModule(): Module = module {
    // Passes applicationContext so the singleton keeps the process-long context rather than
    // whatever shorter-lived Context Koin has bound.
    single<UpdatePlatform> { AndroidUpdatePlatform(get<Context>().applicationContext) }
}
