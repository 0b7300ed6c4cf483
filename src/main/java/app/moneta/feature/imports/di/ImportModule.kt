/*
 * Registers ImportViewModel with Koin so screens can resolve it from the container.
 */
package app.moneta.feature.imports.di

import app.moneta.feature.imports.ImportViewModel
import org.koin.dsl.module

val importModule = module {
    // A factory gives a fresh view model on each request, and every argument needs its own
    // binding.
    factory {
        ImportViewModel(
            diffSource = get(),
            tokenStore = get(),
            mapper = get(),
            importer = get(),
            accountRepository = get(),
        )
    }
}
