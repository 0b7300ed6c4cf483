package app.moneta.imports.zenmoney.di

import app.moneta.imports.zenmoney.ZenmoneyDiffSource
import app.moneta.imports.zenmoney.api.ZenmoneyApiClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import kotlin.time.Clock
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Provides the Zenmoney API client backed by Ktor.
 */
val zenmoneyApiModule: Module = module {
    includes(zenmoneyPlatformModule)
    single<ZenmoneyDiffSource> {
        val httpClient = HttpClient(OkHttp) {
            install(HttpTimeout) {
                // Each whole request is capped at 60 seconds (60_000 ms), so a stalled diff
                // download fails rather than hanging.
                requestTimeoutMillis = ZenmoneyApiClient.REQUEST_TIMEOUT_MILLIS
            }
        }
        // The `moneta.stubs` setting points the client at the service's replacement on this machine.
        val stubs = System.getProperty("moneta.stubs")
        ZenmoneyApiClient(
            httpClient,
            clock = get<Clock>(),
            diffUrl = stubs?.let { "$it/zenmoney/v8/diff/" } ?: ZenmoneyApiClient.DIFF_URL,
        )
    }
}
