/*
 * Registers the operations feed view model for Koin injection.
 */
package app.moneta.feature.operations.feed.di

import app.moneta.feature.operations.feed.OperationsFeedViewModel
import org.koin.core.module.dsl.viewModel
import org.koin.dsl.module

/** Koin wiring for the operations feed. */
val feedModule = module {
    // Each get() is resolved by type from the Koin container.
    viewModel { OperationsFeedViewModel(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }
}
