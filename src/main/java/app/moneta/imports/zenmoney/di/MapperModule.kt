/*
 * Binds DefaultZenmoneyMapper as the ZenmoneyMapper that the importer module resolves.
 */
package app.moneta.imports.zenmoney.di

import app.moneta.imports.zenmoney.ZenmoneyMapper
import app.moneta.imports.zenmoney.mapper.DefaultZenmoneyMapper
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Provides the [ZenmoneyMapper] implementation.
 */
val zenmoneyMapperModule: Module = module {
    // The mapper takes no dependencies, so this module needs no others loaded.
    single<ZenmoneyMapper> { DefaultZenmoneyMapper() }
}
