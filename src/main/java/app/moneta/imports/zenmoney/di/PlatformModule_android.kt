package app.moneta.imports.zenmoney.di

import android.content.Context
import app.moneta.imports.zenmoney.ZenmoneyTokenStore
import app.moneta.imports.zenmoney.token.AndroidZenmoneyTokenStore
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Provides the platform-specific token store for Android.
 * Included by [zenmoneyApiModule].
 */
val zenmoneyPlatformModule: Module = module {
    // Requires a Context definition in the graph; resolving the token store fails without one.
    single<ZenmoneyTokenStore> { AndroidZenmoneyTokenStore(context = get<Context>()) }
}
