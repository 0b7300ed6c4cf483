package app.moneta.feature.analytics.di

import app.moneta.core.analytics.di.analyticsModule
import app.moneta.feature.analytics.state.AnalyticsSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.dsl.module

/**
 * DI-модуль фичи аналитики. Он подключает инфраструктурный [analyticsModule]
 * и регистрирует сессию отчёта [AnalyticsSession] синглтоном.
 *
 * Сессии передаётся собственный [CoroutineScope] на `SupervisorJob + Dispatchers.Default`:
 * ошибка в одной `launch`-корутине не рушит scope целиком.
 */
val analyticsFeatureModule =
    module {
        includes(analyticsModule)
        // single: одна сессия на всё приложение, со своим scope корутин.
        single {
            // The five get() calls are resolved by type in constructor order. The scope is created
            // once, together with the singleton, and lives as long as it does.
            AnalyticsSession(
                get(),
                get(),
                get(),
                get(),
                get(),
                CoroutineScope(SupervisorJob() + Dispatchers.Default),
            )
        }
    }
